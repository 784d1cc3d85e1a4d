@file:JvmName("WorkScheduleEditorDraftKt")

package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.SchedulingPersistedValues
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.util.UUID

/**
 * Checks run in a fixed order and the first failure is returned: zone, any hours at all, empty
 * enabled days, duplicate ids, minute ranges, then overlaps. If every enabled day is empty, the
 * result is NoWorkingDay. If Monday has hours but an enabled Tuesday has none, the result is
 * MissingHours(Tuesday).
 */
internal fun validateWorkScheduleDraft(draft: WorkScheduleEditorDraft): WorkScheduleDraftValidation {
    if (!draft.zoneId.isPersistableSchedulingZoneId()) {
        return WorkScheduleDraftValidation.UnsupportedTimeZone
    }
    val enabledDays = draft.days.filter(WorkScheduleDayDraft::isEnabled)
    val allIntervals = enabledDays.flatMap(WorkScheduleDayDraft::intervals)
    if (allIntervals.isEmpty()) {
        return WorkScheduleDraftValidation.NoWorkingDay
    }
    enabledDays.firstOrNull { day -> day.intervals.isEmpty() }?.let { day ->
        return WorkScheduleDraftValidation.MissingHours(day.weekday)
    }

    // Covers only enabled days, because weeklyIntervalCommands skips disabled ones.
    val duplicateId = draft.weeklyIntervalCommands.map(WeeklyScheduleIntervalCommand::id).duplicateIdOrNull()
    if (duplicateId != null) {
        return WorkScheduleDraftValidation.DuplicateIntervalId(duplicateId)
    }

    enabledDays.forEach { day ->
        val invalidInterval = day.intervals.firstOrNull { interval ->
            !SchedulingPersistedValues.isValidMinuteRange(interval.startMinute, interval.endMinute)
        }
        if (invalidInterval != null) {
            return WorkScheduleDraftValidation.InvalidHours(day.weekday, invalidInterval.id)
        }

        // Within a day, an invalid range is reported before any overlap.
        val overlap = day.intervals.overlappingPairOrNull()
        if (overlap != null) {
            return WorkScheduleDraftValidation.OverlappingIntervals(
                weekday = day.weekday,
                firstIntervalId = overlap.first.id,
                secondIntervalId = overlap.second.id,
            )
        }
    }
    return WorkScheduleDraftValidation.Valid
}

/**
 * Returns the first id seen a second time, so [a, b, a] gives a. Returns null when the ids are
 * distinct or the list is empty.
 */
private fun List<UUID>.duplicateIdOrNull(): UUID? {
    val seen = mutableSetOf<UUID>()
    forEach { id ->
        if (!seen.add(id)) {
            return id
        }
    }
    return null
}
