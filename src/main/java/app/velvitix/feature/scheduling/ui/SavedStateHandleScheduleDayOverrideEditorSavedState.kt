/*
 * Persists the schedule-day override editor's snapshot as one flat list of strings under a single
 * SavedStateHandle key. save flattens the snapshot into a nine-field header followed by three
 * fields per interval, and restore parses that same layout back field by field. Both directions
 * share the companion's index, count and token constants, so the layout is defined in one place.
 * Any value restore cannot fully parse is removed through clear, so it is not read again.
 */
package app.velvitix.feature.scheduling.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.util.UUID

/**
 * Stores the bounded schedule-day override draft in the [SavedStateHandle].
 *
 * A saved draft is restored only when its canonical target date matches the requested date;
 * otherwise, or when the saved fields are malformed, the saved state is cleared.
 */
internal class SavedStateHandleScheduleDayOverrideEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : ScheduleDayOverrideEditorSavedState {

    override fun restore(targetDate: ScheduleDate): ScheduleDayOverrideEditorSavedSnapshot? {
        val raw = savedStateHandle.get<Any?>(KEY_SNAPSHOT) ?: return null
        // The header count, field cap and character cap are passed to the shared list check; a
        // null result ends up in clear below, like any other malformed value.
        val fields = raw.toBoundedStringListOrNull(
            HEADER_FIELD_COUNT,
            MAX_FIELD_COUNT,
            MAX_SAVED_CHARACTERS,
        )
        val snapshot = fields?.toSnapshotOrNull()
        return if (snapshot != null && snapshot.draft.targetDate == targetDate) {
            snapshot
        } else {
            clear()
            null
        }
    }

    override fun save(snapshot: ScheduleDayOverrideEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
        // A draft that breaks the interval rules or exceeds the 32768-character budget also
        // removes any older entry, so no stale snapshot outlives a failed save.
        if (fields == null || fields.totalCharacterCount() > MAX_SAVED_CHARACTERS) {
            clear()
            return
        }
        // An ArrayList of strings is a type SavedStateHandle can keep in a Bundle.
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any?>(KEY_SNAPSHOT)
    }

    private fun ScheduleDayOverrideEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // These checks mirror the limits restore enforces, at most 256 intervals and no repeated
        // interval id, so anything written here can be read back.
        if (draft.intervals.size > MAX_SAVED_INTERVALS) return null
        if (draft.intervals.mapTo(HashSet()) { it.id }.size != draft.intervals.size) return null
        // The source id field is empty for "none" and holds the UUID text for "existing"; restore
        // rejects any other pairing.
        val sourceText = if (draft.sourceOverrideId == null) SOURCE_NONE else SOURCE_EXISTING
        val sourceId = draft.sourceOverrideId?.toString().orEmpty()
        // Field order must match the INDEX_ constants. For example, a draft with two intervals
        // yields 9 + 2 × 3 = 15 fields.
        return arrayListOf(
            SNAPSHOT_VERSION,
            scheduleId.toString(),
            overrideId.toString(),
            draft.targetDate.canonicalValue,
            sourceText,
            sourceId,
            draft.mode.toSavedValue(),
            wasSubmitting.toString(),
            draft.intervals.size.toString(),
        ).also { fields ->
            draft.intervals.forEach { interval ->
                fields += interval.id.toString()
                fields += interval.startMinute.toString()
                fields += interval.endMinute.toString()
            }
        }
    }

    private fun List<String>.toSnapshotOrNull(): ScheduleDayOverrideEditorSavedSnapshot? {
        // This bounds check runs before any header index is read, so short or oversized lists fail
        // without an index error.
        if (size !in HEADER_FIELD_COUNT..MAX_FIELD_COUNT) return null
        if (this[INDEX_VERSION] != SNAPSHOT_VERSION) return null

        val scheduleId = this[INDEX_SCHEDULE_ID].toUuidOrNull() ?: return null
        val overrideId = this[INDEX_OVERRIDE_ID].toUuidOrNull() ?: return null
        val targetDate = ScheduleDate.fromCanonicalOrNull(this[INDEX_TARGET_DATE]) ?: return null
        val sourceOverrideId = when (this[INDEX_SOURCE_MODE]) {
            SOURCE_NONE -> if (this[INDEX_SOURCE_OVERRIDE_ID].isEmpty()) {
                null
            } else {
                return null
            }

            // An "existing" source needs a parseable UUID, and an unknown mode token rejects the
            // whole snapshot.
            SOURCE_EXISTING -> this[INDEX_SOURCE_OVERRIDE_ID].toUuidOrNull() ?: return null
            else -> return null
        }
        val mode = this[INDEX_MODE].toScheduleDayOverrideModeOrNull() ?: return null
        val wasSubmitting = this[INDEX_WAS_SUBMITTING].strictBooleanOrNull() ?: return null
        // The count is accepted only in 0..256, which keeps the size arithmetic below within the
        // field cap.
        val intervalCount = this[INDEX_INTERVAL_COUNT].toIntOrNull()
            ?.takeIf { it in 0..MAX_SAVED_INTERVALS }
            ?: return null
        // The size must equal the header plus exactly three fields per interval. For example, a
        // count of 2 requires 15 fields, so every interval index below is in range.
        if (size != HEADER_FIELD_COUNT + intervalCount * INTERVAL_FIELD_COUNT) return null

        val identities = HashSet<UUID>(intervalCount)
        val intervals = ArrayList<ScheduleIntervalDraft>(intervalCount)
        for (index in 0 until intervalCount) {
            val base = HEADER_FIELD_COUNT + index * INTERVAL_FIELD_COUNT
            val id = this[base + INTERVAL_ID_OFFSET].toUuidOrNull() ?: return null
            // A repeated interval id rejects the snapshot, matching the uniqueness rule save
            // applies.
            if (!identities.add(id)) return null
            // Start and end minutes are only parsed as integers; no range or ordering check
            // happens here.
            val start = this[base + INTERVAL_START_OFFSET].toIntOrNull() ?: return null
            val end = this[base + INTERVAL_END_OFFSET].toIntOrNull() ?: return null
            intervals += ScheduleIntervalDraft(id = id, startMinute = start, endMinute = end)
        }
        return ScheduleDayOverrideEditorSavedSnapshot(
            scheduleId = scheduleId,
            overrideId = overrideId,
            draft = ScheduleDayOverrideDraft(
                targetDate = targetDate,
                sourceOverrideId = sourceOverrideId,
                mode = mode,
                intervals = intervals,
            ),
            wasSubmitting = wasSubmitting,
        )
    }

    /**
     * These are fixed tokens rather than enum names; the reverse mapping below must stay in step
     * with them.
     */
    private fun ScheduleDayOverrideMode.toSavedValue(): String =
        when (this) {
            ScheduleDayOverrideMode.ORDINARY -> MODE_ORDINARY
            ScheduleDayOverrideMode.DAY_OFF -> MODE_DAY_OFF
            ScheduleDayOverrideMode.CUSTOM_HOURS -> MODE_CUSTOM_HOURS
        }

    private fun String.toScheduleDayOverrideModeOrNull(): ScheduleDayOverrideMode? =
        when (this) {
            MODE_ORDINARY -> ScheduleDayOverrideMode.ORDINARY
            MODE_DAY_OFF -> ScheduleDayOverrideMode.DAY_OFF
            MODE_CUSTOM_HOURS -> ScheduleDayOverrideMode.CUSTOM_HOURS
            else -> null
        }

    /**
     * Only the exact lowercase words are accepted, which is what Boolean.toString writes in save.
     */
    private fun String.strictBooleanOrNull(): Boolean? =
        when (this) {
            "true" -> true
            "false" -> false
            else -> null
        }

    private companion object {
        /**
         * The budget is 32 × 1024 = 32768 characters, shared by save and restore.
         */
        const val MAX_SAVED_CHARACTERS = 32 * 1024L
        /**
         * restore rejects any list whose first field differs from this version.
         */
        const val SNAPSHOT_VERSION = "1"

        const val KEY_SNAPSHOT = "scheduleDayOverrideEditor.snapshot"
        const val HEADER_FIELD_COUNT = 9
        const val INTERVAL_FIELD_COUNT = 3
        const val MAX_SAVED_INTERVALS = 256
        /**
         * The cap works out to 9 + 256 × 3 = 777 fields.
         */
        const val MAX_FIELD_COUNT = HEADER_FIELD_COUNT + MAX_SAVED_INTERVALS * INTERVAL_FIELD_COUNT

        const val INDEX_VERSION = 0
        const val INDEX_SCHEDULE_ID = 1
        const val INDEX_OVERRIDE_ID = 2
        const val INDEX_TARGET_DATE = 3
        const val INDEX_SOURCE_MODE = 4
        const val INDEX_SOURCE_OVERRIDE_ID = 5
        const val INDEX_MODE = 6
        const val INDEX_WAS_SUBMITTING = 7
        const val INDEX_INTERVAL_COUNT = 8
        const val INTERVAL_ID_OFFSET = 0
        const val INTERVAL_START_OFFSET = 1
        const val INTERVAL_END_OFFSET = 2

        const val SOURCE_NONE = "none"
        const val SOURCE_EXISTING = "existing"
        const val MODE_ORDINARY = "ordinary"
        const val MODE_DAY_OFF = "dayOff"
        const val MODE_CUSTOM_HOURS = "customHours"
    }
}
