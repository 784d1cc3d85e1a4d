/*
 * Saves and restores the appointment planner's state by turning a snapshot into thirteen
 * positional strings under one SavedStateHandle key, and parsing them back later. save writes the
 * list only when its summed length fits the character cap, and otherwise clears the key. restore
 * checks the stored value's shape and size, parses each field, and returns the snapshot only when
 * its rebuilt request equals the caller's request. Any stored entry that fails these checks or
 * belongs to another request is removed, so it is not read again.
 */
package app.velvitix.feature.appointments.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

/**
 * Stores the planner snapshot as a fixed-size list of strings in the [SavedStateHandle].
 * Snapshots whose total character count exceeds the limit are not saved, and malformed or
 * mismatching snapshots are dropped on restore.
 */
internal class SavedStateHandleAppointmentPlannerSavedState(
    private val savedStateHandle: SavedStateHandle,
) : AppointmentPlannerSavedState {
    override fun restore(request: AppointmentPlannerRequest): AppointmentPlannerSavedSnapshot? {
        val value = savedStateHandle.get<Any?>(KEY_SNAPSHOT)
        val values = value?.toBoundedStringListOrNull()
        val snapshot = values?.toSnapshotOrNull()
        if (snapshot?.request == request) return snapshot
        // Clears whenever the key holds anything, including a non-list or wrongly sized value that
        // left values null, so a rejected entry does not linger for the next restore.
        if (values != null || KEY_SNAPSHOT in savedStateHandle) clear()
        return null
    }

    override fun save(snapshot: AppointmentPlannerSavedSnapshot) {
        val fields = snapshot.toFields()
        // The lengths are summed as a Long so the total cannot overflow, and restore checks the
        // same cap again.
        val length = fields.sumOf { it.length.toLong() }
        // An oversized snapshot also removes the previous save, so a later restore cannot return a
        // state older than the latest save.
        if (length > MAX_SAVED_CHARACTERS) {
            clear()
            return
        }
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SNAPSHOT)
    }

    /**
     * Accepts only a List of exactly FIELD_COUNT Strings whose lengths add up to at most
     * MAX_SAVED_CHARACTERS. Any other element type or size gives null.
     */
    private fun Any.toBoundedStringListOrNull(): List<String>? {
        val rawValues = this as? List<*> ?: return null
        if (rawValues.size != FIELD_COUNT) return null
        val values = ArrayList<String>(FIELD_COUNT)
        for (item in rawValues) {
            val text = item as? String ?: return null
            values += text
        }
        return values.takeIf { list ->
            list.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS
        }
    }

    /**
     * Field positions match the INDEX_ constants, which toSnapshotOrNull reads by position.
     */
    private fun AppointmentPlannerSavedSnapshot.toFields(): ArrayList<String> {
        val mode = when (request.editorSession) {
            is AppointmentPlannerEditorSession.Create -> MODE_CREATE
            is AppointmentPlannerEditorSession.Edit -> MODE_EDIT
        }
        // Each Instant is split into epoch second and nano so no precision is lost. An absent
        // selectedStart writes NO_VALUE into both of its slots.
        return arrayListOf(
            SNAPSHOT_VERSION,
            mode,
            request.editorSession.appointmentId.toString(),
            request.editorSession.clientId.toString(),
            request.startsAt.epochSecond.toString(),
            request.startsAt.nano.toString(),
            request.durationMinutes.toString(),
            request.fallbackZoneId.id,
            selectedDate.canonicalValue,
            selectedStart?.epochSecond?.toString() ?: NO_VALUE,
            selectedStart?.nano?.toString() ?: NO_VALUE,
            durationMinutes.toString(),
            if (isMonthExpanded) EXPANDED else COLLAPSED,
        )
    }

    private fun List<String>.toSnapshotOrNull(): AppointmentPlannerSavedSnapshot? {
        // The version field rejects lists written in another layout, even when they have the same
        // field count.
        if (size != FIELD_COUNT || this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val appointmentId = this[INDEX_APPOINTMENT_ID].toUuidOrNull() ?: return null
        val clientId = this[INDEX_CLIENT_ID].toUuidOrNull() ?: return null
        val editorSession = when (this[INDEX_MODE]) {
            MODE_CREATE -> AppointmentPlannerEditorSession.Create(appointmentId, clientId)
            MODE_EDIT -> AppointmentPlannerEditorSession.Edit(appointmentId, clientId)
            else -> return null
        }
        val startsAt = instantOrNull(
            epochSeconds = this[INDEX_STARTS_AT_SECONDS],
            nano = this[INDEX_STARTS_AT_NANOS],
        ) ?: return null
        val requestDuration = this[INDEX_REQUEST_DURATION_MINUTES].toIntOrNull() ?: return null
        val zoneId = zoneIdOrNull(this[INDEX_FALLBACK_ZONE_ID]) ?: return null
        val request = AppointmentPlannerRequest(editorSession, startsAt, requestDuration, zoneId)
        if (!request.isValid()) return null

        val selectedDate = ScheduleDate.fromCanonicalOrNull(this[INDEX_SELECTED_DATE])
            ?: return null
        // No selection is recognised only when both slots hold NO_VALUE. A single "-" falls
        // through to instantOrNull, fails to parse and drops the whole snapshot.
        val selectedStart = when {
            this[INDEX_SELECTED_START_SECONDS] == NO_VALUE &&
                this[INDEX_SELECTED_START_NANOS] == NO_VALUE -> null
            else -> instantOrNull(
                epochSeconds = this[INDEX_SELECTED_START_SECONDS],
                nano = this[INDEX_SELECTED_START_NANOS],
            ) ?: return null
        }
        // The snapshot's own duration is checked against the domain limits here, separately from
        // the request duration, which request.isValid covers.
        val durationMinutes = this[INDEX_DURATION_MINUTES].toIntOrNull()
            ?.takeIf(DomainValueLimits::isValidDurationMinutes)
            ?: return null
        val monthExpanded = when (this[INDEX_MONTH_EXPANDED]) {
            EXPANDED -> true
            COLLAPSED -> false
            else -> return null
        }
        return AppointmentPlannerSavedSnapshot(
            request = request,
            selectedDate = selectedDate,
            selectedStart = selectedStart,
            durationMinutes = durationMinutes,
            isMonthExpanded = monthExpanded,
        )
    }

    /**
     * Nanos must lie in 0 until 1_000_000_000 before the Instant is built. For example, seconds
     * "10" with nano "1000000000" is rejected rather than normalised to 11 seconds. Epoch seconds
     * outside Instant's range throw and map to null.
     */
    private fun instantOrNull(
        epochSeconds: String,
        nano: String,
    ): Instant? = epochSeconds.toLongOrNull()?.let { seconds ->
        nano.toIntOrNull()
            ?.takeIf { it in 0 until NANOS_PER_SECOND }
            ?.let { value ->
                try {
                    Instant.ofEpochSecond(seconds, value.toLong())
                } catch (_: DateTimeException) {
                    null
                } catch (_: ArithmeticException) {
                    null
                }
            }
    }

    private fun zoneIdOrNull(value: String): ZoneId? {
        // The length bound keeps ZoneId.of from parsing arbitrarily long input. Unknown or
        // malformed ids throw DateTimeException and give null.
        if (value.isEmpty() || value.length > MAX_ZONE_ID_CHARACTERS) return null
        return try {
            ZoneId.of(value)
        } catch (_: DateTimeException) {
            null
        }
    }

    private companion object {
        const val KEY_SNAPSHOT = "appointments.planner.snapshot"
        /**
         * Stored as field 0. restore rejects any list whose first field differs.
         */
        const val SNAPSHOT_VERSION = "2"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
        const val FIELD_COUNT = 13
        /**
         * Counts the summed string lengths in characters, not bytes.
         */
        const val MAX_SAVED_CHARACTERS = 512L
        /**
         * Marks an absent selected start in both its seconds and nanos slots.
         */
        const val NO_VALUE = "-"
        const val MAX_ZONE_ID_CHARACTERS = 128
        const val NANOS_PER_SECOND = 1_000_000_000
        const val EXPANDED = "expanded"
        const val COLLAPSED = "collapsed"
        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_APPOINTMENT_ID = 2
        const val INDEX_CLIENT_ID = 3
        const val INDEX_STARTS_AT_SECONDS = 4
        const val INDEX_STARTS_AT_NANOS = 5
        const val INDEX_REQUEST_DURATION_MINUTES = 6
        const val INDEX_FALLBACK_ZONE_ID = 7
        const val INDEX_SELECTED_DATE = 8
        const val INDEX_SELECTED_START_SECONDS = 9
        const val INDEX_SELECTED_START_NANOS = 10
        const val INDEX_DURATION_MINUTES = 11
        const val INDEX_MONTH_EXPANDED = 12
    }
}
