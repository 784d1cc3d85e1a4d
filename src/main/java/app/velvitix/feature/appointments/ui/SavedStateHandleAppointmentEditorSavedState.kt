/*
 * Keeps the appointment editor's draft and three handoff records in a SavedStateHandle, each as a
 * flat string list led by a version string. restore and save read and write the draft snapshot.
 * The created-package handoff is recorded only against a matching create-for-client snapshot. A
 * client change is staged, then consumed: consuming rewrites the snapshot's request to the target,
 * leaves a consumed marker that restoreConsumedClientChange answers from, and cancelClientChange
 * can drop a staged change. Wherever a stored snapshot fails to parse, breaks the field or
 * character limits, or mismatches the caller's request, clear() removes all four keys together.
 */
package app.velvitix.feature.appointments.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import app.velvitix.feature.appointments.domain.AppointmentEditorDraft
import app.velvitix.feature.appointments.domain.AppointmentEditorRestoredDraft
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft

import java.time.DateTimeException
import java.time.Instant
import java.util.UUID

/**
 * Хранит черновик редактора записи и handoff-состояние в [SavedStateHandle].
 * Сериализация ограничена проверяемой формой и явно пишет все поля версии.
 */
internal class SavedStateHandleAppointmentEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : AppointmentEditorSavedState {
    /**
     * Returns the stored snapshot only when it decodes within the limits and its request equals
     * the caller's. Any failure or mismatch wipes all state, so a stale draft cannot leak into
     * another editor.
     */
    override fun restore(request: AppointmentEditorRequest): AppointmentEditorSavedSnapshot? {
        val fields = savedStateHandle.get<Any?>(KEY_SNAPSHOT)
        if (fields == null) {
            // With no snapshot there is nothing for a leftover handoff to refer to, so those keys
            // are dropped; the snapshot key is already empty.
            clearCreatedPackageHandoff()
            clearClientChangeHandoff()
            clearConsumedClientChange()
            return null
        }

        // The character cap is checked before decoding, so oversized data is rejected without
        // building objects; 19 fields totalling 70,000 characters exceed 65,536 and give null.
        val snapshot = fields
            .stringListOrNull()
            ?.takeIf { it.totalCharacterCount() <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        // A null snapshot also differs from the non-null request, so a decoding failure takes this
        // branch too.
        if (snapshot?.request != request) {
            clear()
            return null
        }
        return snapshot
    }

    /**
     * Encoding fails on more than 256 lines, a start time outside epoch-millisecond range, or a
     * create id that does not fit the mode. In those cases everything is cleared rather than
     * keeping an older snapshot a later restore could return.
     */
    override fun save(snapshot: AppointmentEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
            ?.takeIf { it.totalCharacterCount() <= MAX_SAVED_CHARACTERS }
        if (fields == null) {
            clear()
            return
        }
        // An ArrayList of String is a value type the handle can persist.
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    /**
     * Writes the package id only if a readable snapshot exists for
     * CreateForClient(handoff.clientId) with the same create id. A missing snapshot drops an old
     * handoff, an unreadable one clears everything, and a mismatch returns false with state
     * untouched.
     */
    override fun recordCreatedPackageHandoff(
        handoff: AppointmentEditorCreatedPackageHandoff,
    ): Boolean {
        val raw = savedStateHandle.get<Any?>(KEY_SNAPSHOT)
        if (raw == null) {
            clearCreatedPackageHandoff()
            return false
        }
        val snapshot = raw
            .stringListOrNull()
            ?.takeIf { it.totalCharacterCount() <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        // Building the request from the handoff's client id makes the equality check compare both
        // mode and client.
        val request = AppointmentEditorRequest.CreateForClient(handoff.clientId)
        if (snapshot == null) {
            clear()
            return false
        }
        if (
            snapshot.request != request ||
            snapshot.createAppointmentId != handoff.createAppointmentId
        ) {
            return false
        }

        // The field order must match the four CREATED_PACKAGE_HANDOFF_*_INDEX constants read back
        // by restoreCreatedPackageHandoff.
        savedStateHandle[KEY_CREATED_PACKAGE_HANDOFF] = arrayListOf(
            CREATED_PACKAGE_HANDOFF_VERSION,
            handoff.clientId.toString(),
            handoff.createAppointmentId.toString(),
            handoff.packageId.toString(),
        )
        return true
    }

    /**
     * Returns the package id only for exactly four strings with the current version, three
     * parseable UUIDs, and client and create ids equal to the arguments. Any other stored value is
     * removed and null returned.
     */
    override fun restoreCreatedPackageHandoff(
        request: AppointmentEditorRequest.CreateForClient,
        createAppointmentId: UUID,
    ): UUID? {
        // An absent key returns null without touching other keys.
        val raw = savedStateHandle.get<Any?>(KEY_CREATED_PACKAGE_HANDOFF) ?: return null
        val packageId = (raw as? List<*>)
            ?.takeIf { it.size == CREATED_PACKAGE_HANDOFF_FIELD_COUNT }
            ?.map { it as? String ?: return clearInvalidHandoff() }
            ?.let { fields ->
                if (fields[CREATED_PACKAGE_HANDOFF_VERSION_INDEX] != CREATED_PACKAGE_HANDOFF_VERSION) {
                    return@let null
                }
                val clientId = fields[CREATED_PACKAGE_HANDOFF_CLIENT_ID_INDEX]
                    .toUuidOrNull()
                    ?: return@let null
                val appointmentId = fields[CREATED_PACKAGE_HANDOFF_APPOINTMENT_ID_INDEX]
                    .toUuidOrNull()
                    ?: return@let null
                val packageId = fields[CREATED_PACKAGE_HANDOFF_PACKAGE_ID_INDEX]
                    .toUuidOrNull()
                    ?: return@let null

                // An entry for another client or create id is treated like corrupt data and
                // deleted below.
                packageId.takeIf {
                    clientId == request.clientId && appointmentId == createAppointmentId
                }
            }
        if (packageId == null) {
            return clearInvalidHandoff()
        }
        return packageId
    }

    override fun clearCreatedPackageHandoff() {
        savedStateHandle.remove<Any?>(KEY_CREATED_PACKAGE_HANDOFF)
    }

    /**
     * Stages the change only when the current snapshot matches the handoff's source request and
     * create id and has no package selected. Restaging the identical handoff returns true, while a
     * different staged handoff blocks it.
     */
    override fun stageClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): Boolean {
        // A present but unreadable snapshot is cleared inside readSnapshotOrNull; an absent one
        // just returns false.
        val snapshot = readSnapshotOrNull() ?: return false
        if (
            snapshot.request != handoff.sourceRequest ||
            snapshot.createAppointmentId != handoff.createAppointmentId ||
            snapshot.restoredDraft.draft.selectedPackageId != null
        ) {
            return false
        }
        // An unreadable staged entry is removed here, so it does not block the new one.
        val staged = readClientChangeHandoffOrNull(clearIfInvalid = true)
        if (staged != null && staged != handoff) return false
        // An earlier consumed marker is dropped so restoreConsumedClientChange cannot answer for a
        // change made before this one.
        clearConsumedClientChange()
        savedStateHandle[KEY_CLIENT_CHANGE_HANDOFF] = handoff.toFields()
        return true
    }

    /**
     * Applies the staged handoff to the snapshot. It needs exactly this handoff staged and the
     * snapshot still matching the source with no package. It then swaps in the target request and
     * returns the migrated snapshot only if it was actually stored.
     */
    override fun consumeClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): AppointmentEditorSavedSnapshot? {
        val staged = readClientChangeHandoffOrNull(
            clearIfInvalid = true,
        ) ?: return null
        if (staged != handoff) return null
        // Without a readable snapshot the staged change has nothing to apply to, so all state is
        // cleared.
        val snapshot = readSnapshotOrNull()
        if (snapshot == null) {
            clear()
            return null
        }
        if (
            snapshot.request != handoff.sourceRequest ||
            snapshot.createAppointmentId != handoff.createAppointmentId ||
            snapshot.restoredDraft.draft.selectedPackageId != null
        ) {
            // If the snapshot's request, create id or package selection changed since staging,
            // only the stale handoff is dropped and the snapshot is kept.
            clearClientChangeHandoff()
            return null
        }

        val migrated = snapshot.copy(
            request = handoff.targetRequest,
        )
        // The marker is written before save; if save fails, its clear() removes the marker,
        // snapshot and staged handoff together, so a failed migration leaves nothing behind.
        savedStateHandle[KEY_CONSUMED_CLIENT_CHANGE] = handoff.toFields()
        save(migrated)
        // save returns nothing, so the presence of the snapshot key is the only sign it succeeded;
        // a missing key means clear() ran.
        val persisted = savedStateHandle.contains(KEY_SNAPSHOT)
        if (!persisted) return null
        // The staged entry is removed only after the migrated snapshot is stored. The consumed
        // marker then lets a later lookup for the same handoff get the result.
        clearClientChangeHandoff()
        return migrated
    }

    /**
     * Once consumeClientChange has removed the staged entry, repeating it gives null. This method
     * lets a caller holding the same handoff still get the migrated snapshot, if it still carries
     * the target request and the same create id.
     */
    override fun restoreConsumedClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): AppointmentEditorSavedSnapshot? {
        val consumed = readConsumedClientChangeOrNull(
            clearIfInvalid = true,
        ) ?: return null
        if (consumed != handoff) return null
        val snapshot = readSnapshotOrNull()
        if (snapshot == null) {
            clear()
            return null
        }
        return snapshot.takeIf {
            it.request == handoff.targetRequest &&
                it.createAppointmentId == handoff.createAppointmentId
        } ?: run {
            clearConsumedClientChange()
            null
        }
    }

    /**
     * Drops the staged handoff only if its request equals the given one. It returns false when
     * nothing is staged, when the entry was unreadable (then removed), or when it belongs to
     * another request.
     */
    override fun cancelClientChange(request: AppointmentEditorClientChangeRequest): Boolean {
        val staged = readClientChangeHandoffOrNull(
            clearIfInvalid = true,
        ) ?: return false
        if (staged.request != request) return false
        clearClientChangeHandoff()
        return true
    }

    /**
     * Removes all four keys at once so a handoff is not left pointing at a snapshot that is gone.
     */
    override fun clear() {
        savedStateHandle.remove<Any?>(KEY_SNAPSHOT)
        clearCreatedPackageHandoff()
        clearClientChangeHandoff()
        clearConsumedClientChange()
    }

    /**
     * The UUID? return type lets it serve directly as restoreCreatedPackageHandoff's result,
     * including the early exit from the map lambda.
     */
    private fun clearInvalidHandoff(): UUID? {
        clearCreatedPackageHandoff()
        return null
    }

    /**
     * Decodes like restore but without a request check. A present but unreadable or oversized
     * snapshot wipes all state, while an absent one returns null and leaves the handoff keys
     * alone.
     */
    private fun readSnapshotOrNull(): AppointmentEditorSavedSnapshot? {
        val raw = savedStateHandle.get<Any?>(KEY_SNAPSHOT) ?: return null
        val snapshot = raw
            .stringListOrNull()
            ?.takeIf { it.totalCharacterCount() <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        if (snapshot == null) clear()
        return snapshot
    }

    /**
     * Every call here passes true, so an undecodable staged entry is always deleted on read.
     */
    private fun readClientChangeHandoffOrNull(
        clearIfInvalid: Boolean,
    ): AppointmentEditorClientChangeHandoff? {
        val raw = savedStateHandle.get<Any?>(KEY_CLIENT_CHANGE_HANDOFF) ?: return null
        val handoff = raw.toClientChangeHandoffOrNull()
        if (handoff == null && clearIfInvalid) clearClientChangeHandoff()
        return handoff
    }

    private fun readConsumedClientChangeOrNull(
        clearIfInvalid: Boolean,
    ): AppointmentEditorClientChangeHandoff? {
        val raw = savedStateHandle.get<Any?>(KEY_CONSUMED_CLIENT_CHANGE) ?: return null
        val handoff = raw.toClientChangeHandoffOrNull()
        if (handoff == null && clearIfInvalid) clearConsumedClientChange()
        return handoff
    }

    /**
     * Accepts only a list of exactly five non-null strings; any other size or element type gives
     * null before the fields are parsed.
     */
    private fun Any.toClientChangeHandoffOrNull(): AppointmentEditorClientChangeHandoff? {
        val fields = (this as? List<*>)
            ?.takeIf { it.size == CLIENT_CHANGE_HANDOFF_FIELD_COUNT }
            ?.map { it as? String }
            ?.takeIf { values -> values.all { it != null } }
            ?.map { requireNotNull(it) }
            ?: return null
        return fields.toClientChangeHandoffOrNull()
    }

    private fun clearClientChangeHandoff() {
        savedStateHandle.remove<Any?>(KEY_CLIENT_CHANGE_HANDOFF)
    }

    private fun clearConsumedClientChange() {
        savedStateHandle.remove<Any?>(KEY_CONSUMED_CLIENT_CHANGE)
    }

    /**
     * The order must match the CLIENT_CHANGE_HANDOFF_*_INDEX constants 0 to 4.
     */
    private fun AppointmentEditorClientChangeHandoff.toFields(): ArrayList<String> =
        arrayListOf(
            CLIENT_CHANGE_HANDOFF_VERSION,
            changeId.toString(),
            sourceClientId.toString(),
            targetClientId.toString(),
            createAppointmentId.toString(),
        )

    /**
     * The caller has already checked the size, so indexes 0 to 4 are in range; a wrong version or
     * any unparseable UUID gives null.
     */
    private fun List<String>.toClientChangeHandoffOrNull():
        AppointmentEditorClientChangeHandoff? {
        if (this[CLIENT_CHANGE_HANDOFF_VERSION_INDEX] != CLIENT_CHANGE_HANDOFF_VERSION) {
            return null
        }
        val changeId = this[CLIENT_CHANGE_HANDOFF_CHANGE_ID_INDEX]
            .toUuidOrNull() ?: return null
        val sourceClientId = this[CLIENT_CHANGE_HANDOFF_SOURCE_CLIENT_ID_INDEX]
            .toUuidOrNull() ?: return null
        val targetClientId = this[CLIENT_CHANGE_HANDOFF_TARGET_CLIENT_ID_INDEX]
            .toUuidOrNull() ?: return null
        val createAppointmentId = this[CLIENT_CHANGE_HANDOFF_APPOINTMENT_ID_INDEX]
            .toUuidOrNull() ?: return null
        return AppointmentEditorClientChangeHandoff(
            changeId = changeId,
            sourceClientId = sourceClientId,
            targetClientId = targetClientId,
            createAppointmentId = createAppointmentId,
        )
    }

    /**
     * Limits the size to 19 through 1299 fields and returns null at the first non-string element.
     */
    private fun Any.stringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        if (values.size !in HEADER_FIELD_COUNT..MAX_FIELD_COUNT) return null
        return values.map { it as? String ?: return null }
    }

    /**
     * Flattens the snapshot into 19 header strings followed by five per service line, in the
     * INDEX_* order that toSnapshotOrNull reads.
     */
    private fun AppointmentEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        val lines = restoredDraft.draft.serviceLines
        if (lines.size > MAX_SAVED_LINES) return null
        // toEpochMilli throws ArithmeticException for instants whose milliseconds overflow a Long.
        val startsAtMillis = try {
            restoredDraft.draft.startsAt.toEpochMilli()
        } catch (_: ArithmeticException) {
            return null
        }
        val mode: String
        val clientId: UUID
        when (val requestValue = request) {
            is AppointmentEditorRequest.CreateForClient -> {
                mode = MODE_CREATE
                clientId = requestValue.clientId
            }
            is AppointmentEditorRequest.Edit -> {
                mode = MODE_EDIT
                // In edit mode the target-id slot holds the appointment id, and the decoder maps
                // it back by mode.
                clientId = requestValue.appointmentId
            }
        }
        // A create request must carry a create id, while an edit request must not and writes an
        // empty slot; the decoder enforces the same pairing.
        val createAppointmentId = when (request) {
            is AppointmentEditorRequest.CreateForClient ->
                createAppointmentId?.toString() ?: return null
            is AppointmentEditorRequest.Edit ->
                if (createAppointmentId != null) return null else ""
        }
        val fields = arrayListOf<String>()
        fields += SNAPSHOT_VERSION
        fields += mode
        fields += clientId.toString()
        fields += createAppointmentId
        fields += startsAtMillis.toString()
        fields += restoredDraft.draft.durationMinutes.toString()
        fields += restoredDraft.draft.serviceName
        fields += restoredDraft.draft.priceText
        fields += restoredDraft.draft.note
        fields += restoredDraft.draft.billingOption.name
        // Absent optional values are written as empty strings, which the decoder reads back as
        // null.
        fields += restoredDraft.draft.selectedPackageId?.toString().orEmpty()
        fields += restoredDraft.serviceSearchText
        fields += restoredDraft.isLastServicesSuggestionHidden.toString()
        fields += restoredDraft.hasManualDurationOverride.toString()
        fields += restoredDraft.hasManualPriceOverride.toString()
        fields += restoredDraft.draft.isRepeating.toString()
        // Sorting by sortIndex makes equal weekday sets encode to the same string. An empty set
        // becomes an empty string, which the decoder turns back into an empty set by dropping
        // empty pieces.
        fields += restoredDraft.draft.repeatWeekdays
            .sortedBy(ScheduleWeekday::sortIndex)
            .joinToString(WEEKDAY_SEPARATOR) { weekday -> weekday.rawValue }
        fields += restoredDraft.draft.repeatEndDate?.canonicalValue.orEmpty()
        // The decoder checks the total size against this count; two lines must give 19 + 2 × 5 =
        // 29 fields.
        fields += lines.size.toString()
        lines.forEach { line ->
            fields += line.id.toString()
            fields += line.serviceId?.toString().orEmpty()
            fields += line.title
            fields += line.durationMinutes.toString()
            fields += line.priceMinor?.toString().orEmpty()
        }
        return fields
    }

    /**
     * Every field is checked, and any failure returns null rather than a partly restored draft.
     */
    private fun List<String>.toSnapshotOrNull(): AppointmentEditorSavedSnapshot? {
        if (size < HEADER_FIELD_COUNT) return null
        if (this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val clientId = this[INDEX_TARGET_ID].toUuidOrNull() ?: return null
        val requestMode = this[INDEX_MODE]
        val request = when (requestMode) {
            MODE_CREATE -> AppointmentEditorRequest.CreateForClient(clientId)
            MODE_EDIT -> AppointmentEditorRequest.Edit(clientId)
            else -> return null
        }
        val createAppointmentId = this[INDEX_CREATE_APPOINTMENT_ID]
            .takeIf(String::isNotEmpty)
            ?.let { rawValue -> rawValue.toUuidOrNull() ?: return null }
        // Accepts only create-with-id or edit-without-id; the two other combinations are rejected.
        if ((request is AppointmentEditorRequest.CreateForClient) != (createAppointmentId != null)) {
            return null
        }
        // toLongOrNull rejects non-numeric text, and ofEpochMilli throws DateTimeException past
        // Instant's range.
        val startsAtMillis = try {
            this[INDEX_STARTS_AT].toLongOrNull()?.let(Instant::ofEpochMilli) ?: return null
        } catch (_: DateTimeException) {
            return null
        } catch (_: ArithmeticException) {
            return null
        }
        val durationMinutes = this[INDEX_DURATION].toIntOrNull() ?: return null
        val billingOption = this[INDEX_BILLING_OPTION].toBillingOptionOrNull() ?: return null
        val packageId = this[INDEX_PACKAGE_ID].takeIf(String::isNotEmpty)
            ?.let { rawValue -> rawValue.toUuidOrNull() ?: return null }
        val isLastServicesSuggestionHidden = this[INDEX_SUGGESTION_HIDDEN].toStrictBooleanOrNull()
            ?: return null
        val hasManualDurationOverride = this[INDEX_MANUAL_DURATION].toStrictBooleanOrNull()
            ?: return null
        val hasManualPriceOverride = this[INDEX_MANUAL_PRICE].toStrictBooleanOrNull()
            ?: return null
        val isRepeating = this[INDEX_IS_REPEATING].toStrictBooleanOrNull() ?: return null
        // An unknown weekday token aborts decoding, and repeated tokens collapse in the set.
        val repeatWeekdays = this[INDEX_REPEAT_WEEKDAYS]
            .split(WEEKDAY_SEPARATOR)
            .filter(String::isNotEmpty)
            .map { rawValue -> ScheduleWeekday.fromRawValue(rawValue) ?: return null }
            .toSet()
        val repeatEndDate = this[INDEX_REPEAT_END_DATE]
            .takeIf(String::isNotEmpty)
            ?.let { rawValue -> ScheduleDate.fromCanonicalOrNull(rawValue) ?: return null }
        // A count outside 0 to 256 or non-numeric text fails decoding.
        val lineCount = this[INDEX_LINE_COUNT].toIntOrNull()
            ?.takeIf { count -> count in 0..MAX_SAVED_LINES } ?: return null
        // Three lines need exactly 19 + 15 = 34 fields; any extra or missing trailing field
        // rejects the snapshot.
        if (size != HEADER_FIELD_COUNT + lineCount * LINE_FIELD_COUNT) return null

        val serviceLines = ArrayList<AppointmentServiceLineDraft>(lineCount)
        val lineIds = HashSet<UUID>(lineCount)
        repeat(lineCount) { index ->
            val offset = HEADER_FIELD_COUNT + index * LINE_FIELD_COUNT
            val id = this[offset + LINE_ID_OFFSET].toUuidOrNull() ?: return null
            // A duplicate line id rejects the snapshot.
            if (!lineIds.add(id)) return null
            val serviceId = this[offset + LINE_SERVICE_ID_OFFSET]
                .takeIf(String::isNotEmpty)
                ?.let { rawValue -> rawValue.toUuidOrNull() ?: return null }
            val priceMinor = this[offset + LINE_PRICE_OFFSET]
                .takeIf(String::isNotEmpty)
                ?.let { rawValue -> rawValue.toLongOrNull() ?: return null }
            // A null from createOrNull fails the whole snapshot, not just that line.
            val line = AppointmentServiceLineDraft.createOrNull(
                id = id,
                serviceId = serviceId,
                title = this[offset + LINE_TITLE_OFFSET],
                durationMinutes = this[offset + LINE_DURATION_OFFSET].toIntOrNull() ?: return null,
                priceMinor = priceMinor,
            ) ?: return null
            serviceLines += line
        }

        return AppointmentEditorSavedSnapshot(
            request = request,
            createAppointmentId = createAppointmentId,
            restoredDraft = AppointmentEditorRestoredDraft(
                draft = AppointmentEditorDraft(
                    startsAt = startsAtMillis,
                    durationMinutes = durationMinutes,
                    serviceLines = serviceLines,
                    serviceName = this[INDEX_SERVICE_NAME],
                    priceText = this[INDEX_PRICE_TEXT],
                    note = this[INDEX_NOTE],
                    billingOption = billingOption,
                    selectedPackageId = packageId,
                    isRepeating = isRepeating,
                    repeatWeekdays = repeatWeekdays,
                    repeatEndDate = repeatEndDate,
                ),
                serviceSearchText = this[INDEX_SERVICE_SEARCH],
                isLastServicesSuggestionHidden = isLastServicesSuggestionHidden,
                hasManualDurationOverride = hasManualDurationOverride,
                hasManualPriceOverride = hasManualPriceOverride,
            ),
        )
    }

    /**
     * Matches the enum name exactly, including case, as written by toFieldsOrNull.
     */
    private fun String.toBillingOptionOrNull(): AppointmentBillingOption? =
        AppointmentBillingOption.values().firstOrNull { option -> option.name == this }

    /**
     * Only exactly "true" or "false" is accepted; String.toBoolean would turn any other text into
     * false.
     */
    private fun String.toStrictBooleanOrNull(): Boolean? =
        when (this) {
            "true" -> true
            "false" -> false
            else -> null
        }

    /**
     * Counts UTF-16 chars, not bytes, and sums in a Long.
     */
    private fun List<String>.totalCharacterCount(): Long {
        var total = 0L
        for (value in this) total += value.length
        return total
    }

    private companion object {
        const val KEY_SNAPSHOT = "appointmentEditor.snapshot"
        const val KEY_CREATED_PACKAGE_HANDOFF =
            "appointmentEditor.createdPackageHandoff"
        const val KEY_CLIENT_CHANGE_HANDOFF = "appointmentEditor.clientChangeHandoff"
        const val KEY_CONSUMED_CLIENT_CHANGE =
            "appointmentEditor.consumedClientChange"

        /**
         * Changing SNAPSHOT_VERSION makes older stored snapshots fail to decode, which clears all
         * state on restore.
         */
        const val SNAPSHOT_VERSION = "3"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
        const val WEEKDAY_SEPARATOR = ","
        const val CREATED_PACKAGE_HANDOFF_VERSION = "1"
        const val CREATED_PACKAGE_HANDOFF_FIELD_COUNT = 4
        const val CLIENT_CHANGE_HANDOFF_VERSION = "1"
        const val CLIENT_CHANGE_HANDOFF_FIELD_COUNT = 5

        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_TARGET_ID = 2
        const val INDEX_CREATE_APPOINTMENT_ID = 3
        const val INDEX_STARTS_AT = 4
        const val INDEX_DURATION = 5
        const val INDEX_SERVICE_NAME = 6
        const val INDEX_PRICE_TEXT = 7
        const val INDEX_NOTE = 8
        const val INDEX_BILLING_OPTION = 9
        const val INDEX_PACKAGE_ID = 10
        const val INDEX_SERVICE_SEARCH = 11
        const val INDEX_SUGGESTION_HIDDEN = 12
        const val INDEX_MANUAL_DURATION = 13
        const val INDEX_MANUAL_PRICE = 14
        const val INDEX_IS_REPEATING = 15
        const val INDEX_REPEAT_WEEKDAYS = 16
        const val INDEX_REPEAT_END_DATE = 17
        const val INDEX_LINE_COUNT = 18
        /**
         * Equals INDEX_LINE_COUNT + 1, so the line fields start right after the count slot.
         */
        const val HEADER_FIELD_COUNT = 19
        const val LINE_FIELD_COUNT = 5
        const val CREATED_PACKAGE_HANDOFF_VERSION_INDEX = 0
        const val CREATED_PACKAGE_HANDOFF_CLIENT_ID_INDEX = 1
        const val CREATED_PACKAGE_HANDOFF_APPOINTMENT_ID_INDEX = 2
        const val CREATED_PACKAGE_HANDOFF_PACKAGE_ID_INDEX = 3
        const val CLIENT_CHANGE_HANDOFF_VERSION_INDEX = 0
        const val CLIENT_CHANGE_HANDOFF_CHANGE_ID_INDEX = 1
        const val CLIENT_CHANGE_HANDOFF_SOURCE_CLIENT_ID_INDEX = 2
        const val CLIENT_CHANGE_HANDOFF_TARGET_CLIENT_ID_INDEX = 3
        const val CLIENT_CHANGE_HANDOFF_APPOINTMENT_ID_INDEX = 4
        const val LINE_ID_OFFSET = 0
        const val LINE_SERVICE_ID_OFFSET = 1
        const val LINE_TITLE_OFFSET = 2
        const val LINE_DURATION_OFFSET = 3
        const val LINE_PRICE_OFFSET = 4
        const val MAX_SAVED_LINES = 256
        /**
         * 19 + 256 × 5 = 1299 fields at most.
         */
        const val MAX_FIELD_COUNT = HEADER_FIELD_COUNT + MAX_SAVED_LINES * LINE_FIELD_COUNT
        /**
         * The cap covers one snapshot's fields; handoff entries are not counted.
         */
        const val MAX_SAVED_CHARACTERS = 65_536L
    }
}
