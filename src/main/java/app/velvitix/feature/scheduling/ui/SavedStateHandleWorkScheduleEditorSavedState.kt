/*
 * Stores a work-schedule editor snapshot in a SavedStateHandle as a flat list of strings, and
 * rebuilds it on restore. save encodes the snapshot with toFieldsOrNull, checks the total
 * character count, and then either writes the list under snapshotKey or removes the entry. restore
 * checks that the stored value is a list of strings within the field-count and character limits,
 * parses it by walking a cursor through it, and returns it only when its replacing version id
 * matches the caller's. Both directions share the layout and limits in the companion object, so a
 * change on one side must be mirrored on the other.
 */
package app.velvitix.feature.scheduling.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate

import java.time.DateTimeException
import java.time.ZoneId
import java.util.UUID

/**
 * Every read, write and removal goes through snapshotKey, so instances built with the same key on
 * one handle share a single entry.
 */
internal class SavedStateHandleWorkScheduleEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
    private val snapshotKey: String = DEFAULT_SNAPSHOT_KEY
) : WorkScheduleEditorSavedState {
    /**
     * A missing entry returns null without clearing. A malformed entry, or one saved for a
     * different replacement target, is removed. A null id matches only a snapshot saved in new
     * mode.
     */
    override fun restore(replacingVersionId: UUID?): WorkScheduleEditorSavedSnapshot? {
        val saved = savedStateHandle.get<Any>(snapshotKey) ?: return null
        val snapshot = saved.toStringListOrNull()
            ?.takeIf { fields ->
                fields.sumOf { field -> field.length.toLong() } <= MAX_SAVED_CHARACTERS
            }
            ?.toSnapshotOrNull()
        return snapshot?.takeIf { it.replacingVersionId == replacingVersionId }
            ?: run { clear(); null }
    }

    override fun save(snapshot: WorkScheduleEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
            ?.takeIf { retainedFields -> retainedFields.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS }
        // A snapshot that cannot be encoded also removes the older stored entry, so restore never
        // returns stale data.
        if (fields == null) {
            clear()
            return
        }
        savedStateHandle[snapshotKey] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any>(snapshotKey)
    }

    private fun Any?.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        // 8 header fields plus 7 × 3 day fields gives a minimum of 29 fields (no intervals);
        // adding 256 × 3 gives a maximum of 797.
        if (values.size !in MIN_FIELD_COUNT..MAX_FIELD_COUNT) return null
        // The return inside map leaves the whole function, so a single non-String or null element
        // rejects the list.
        return values.map { it as? String ?: return null }
    }

    // Flat layout: header fields, then per weekday its weekday, enabled flag and interval count,
    // followed by id, start and end minute of each interval.
    private fun WorkScheduleEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // Days must come in ScheduleWeekday.entries order, because restore matches them by
        // position against that list.
        if (draft.days.size != DAY_COUNT ||
            draft.days.map(WorkScheduleDayDraft::weekday) != ScheduleWeekday.entries ||
            !draft.zoneId.isPersistableSchedulingZoneId()
        ) return null
        // More than 256 intervals across all days makes the snapshot unsaveable.
        val intervalCount = draft.days.sumOf { it.intervals.size.toLong() }.takeIf { it <= MAX_SAVED_INTERVALS }
            ?: return null
        val intervalIds = HashSet<UUID>(intervalCount.toInt())
        // Interval ids must be unique across all days; restore enforces the same rule.
        if (draft.days.any { day -> day.intervals.any { interval -> !intervalIds.add(interval.id) } }) return null
        val fields = ArrayList<String>(HEADER_FIELD_COUNT + DAY_COUNT * DAY_HEADER_FIELD_COUNT +
            intervalCount.toInt() * INTERVAL_FIELD_COUNT)
        fields += SNAPSHOT_VERSION
        // New mode writes an empty placeholder, so the header always has 8 fields. Restore rejects
        // a non-empty value in this slot.
        replacingVersionId?.let {
            fields += MODE_REPLACE
            fields += it.toString()
        } ?: run {
            fields += MODE_NEW
            fields += ""
        }
        fields += scheduleId.toString()
        fields += versionId.toString()
        fields += draft.effectiveFrom.canonicalValue
        fields += draft.zoneId.id
        fields += DAY_COUNT.toString()
        draft.days.forEach { day ->
            fields += day.weekday.rawValue
            fields += day.isEnabled.toString()
            fields += day.intervals.size.toString()
            day.intervals.forEach { interval ->
                fields += interval.id.toString()
                fields += interval.startMinute.toString()
                fields += interval.endMinute.toString()
            }
        }
        return fields
    }

    private fun List<String>.toSnapshotOrNull(): WorkScheduleEditorSavedSnapshot? {
        if (size !in MIN_FIELD_COUNT..MAX_FIELD_COUNT) return null
        var cursor = 0
        // next returns null once past the end but still advances the cursor.
        fun next(): String? = getOrNull(cursor++)
        if (next() != SNAPSHOT_VERSION) return null
        val mode = next() ?: return null
        val replacingVersionIdField = next() ?: return null
        val replacingVersionId = when (mode) {
            // Here `return null` exits toSnapshotOrNull, not only the when.
            MODE_NEW -> if (replacingVersionIdField.isEmpty()) null else return null
            MODE_REPLACE -> replacingVersionIdField.toUuidOrNull() ?: return null
            else -> return null
        }
        val scheduleId = next()?.toUuidOrNull() ?: return null
        val versionId = next()?.toUuidOrNull() ?: return null
        val effectiveFrom = next()?.let { ScheduleDate.fromCanonicalOrNull(it) } ?: return null
        val zoneId = next()?.toPersistableZoneIdOrNull() ?: return null
        if (next()?.toIntOrNull() != DAY_COUNT) return null
        val intervalIds = HashSet<UUID>()
        // The interval budget is shared across days. For example, if Monday claims 200 intervals,
        // the later days together may claim at most 56.
        var remainingIntervals = MAX_SAVED_INTERVALS
        val days = ScheduleWeekday.entries.map { expectedWeekday ->
            if (cursor + DAY_HEADER_FIELD_COUNT > size) return null
            val weekdayValue = next() ?: return null
            val weekday = ScheduleWeekday.fromRawValue(weekdayValue)
                ?.takeIf { it == expectedWeekday } ?: return null
            // Only the exact strings "true" and "false" are accepted.
            val isEnabled = next()
                ?.let { raw ->
                    when (raw) {
                        "true" -> true
                        "false" -> false
                        else -> null
                    }
                } ?: return null
            val intervalCount = next()?.toIntOrNull()
                ?.takeIf { it in 0..MAX_SAVED_INTERVALS && it <= remainingIntervals } ?: return null
            remainingIntervals -= intervalCount
            // Bounds are checked before reading the intervals. For example, at cursor 40 with 5
            // intervals, the list needs at least 55 fields.
            if (cursor + intervalCount * INTERVAL_FIELD_COUNT > size) return null
            val intervals = (0 until intervalCount).map {
                val intervalId = next()?.toUuidOrNull() ?: return null
                if (!intervalIds.add(intervalId)) return null
                // Minutes are only parsed as Int here; their range and order are not checked.
                val startMinute = next()?.toIntOrNull() ?: return null
                val endMinute = next()?.toIntOrNull() ?: return null
                ScheduleIntervalDraft(
                    id = intervalId,
                    startMinute = startMinute,
                    endMinute = endMinute
                )
            }
            WorkScheduleDayDraft(weekday, isEnabled, intervals)
        }
        // Leftover trailing fields reject the whole snapshot.
        if (cursor != size) return null
        return WorkScheduleEditorSavedSnapshot(
            replacingVersionId = replacingVersionId,
            scheduleId = scheduleId,
            versionId = versionId,
            draft = WorkScheduleEditorDraft(effectiveFrom, zoneId, days)
        )
    }

    /**
     * ZoneId.of throws DateTimeException for malformed or unknown ids, and that exception becomes
     * null.
     */
    private fun String.toPersistableZoneIdOrNull(): ZoneId? =
        try {
            ZoneId.of(this).takeIf(ZoneId::isPersistableSchedulingZoneId)
        } catch (_: DateTimeException) {
            null
        }

    private companion object {
        const val DEFAULT_SNAPSHOT_KEY = "workScheduleEditor.snapshot"
        /**
         * Must be the first field. Restore rejects any other value.
         */
        const val SNAPSHOT_VERSION = "1"
        const val MODE_NEW = "new"
        const val MODE_REPLACE = "replace"
        const val DAY_COUNT = 7
        const val MAX_SAVED_INTERVALS = 256
        const val MAX_SAVED_CHARACTERS = 32_768L
        const val HEADER_FIELD_COUNT = 8
        const val DAY_HEADER_FIELD_COUNT = 3
        const val INTERVAL_FIELD_COUNT = 3
        const val MIN_FIELD_COUNT =
            HEADER_FIELD_COUNT + DAY_COUNT * DAY_HEADER_FIELD_COUNT
        const val MAX_FIELD_COUNT = MIN_FIELD_COUNT + MAX_SAVED_INTERVALS * INTERVAL_FIELD_COUNT
        /**
         * Positions of the header fields in the flat list, followed by the offsets within each day
         * header and interval triple.
         */
        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_REPLACING_VERSION_ID = 2
        const val INDEX_SCHEDULE_ID = 3
        const val INDEX_NEW_VERSION_ID = 4
        const val INDEX_EFFECTIVE_FROM = 5
        const val INDEX_ZONE_ID = 6
        const val INDEX_DAY_COUNT = 7
        const val DAY_WEEKDAY_OFFSET = 0
        const val DAY_ENABLED_OFFSET = 1
        const val DAY_INTERVAL_COUNT_OFFSET = 2
        const val INTERVAL_ID_OFFSET = 0
        const val INTERVAL_START_OFFSET = 1
        const val INTERVAL_END_OFFSET = 2
    }
}
