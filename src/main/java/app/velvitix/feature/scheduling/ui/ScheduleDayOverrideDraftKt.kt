/*
 * Checks a draft in a fixed order and returns the first problem found. Non-custom modes always
 * pass; custom hours are checked for presence, unique ids, valid minute ranges and overlap.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.SchedulingPersistedValues

internal fun validateScheduleDayOverrideDraft(
    draft: ScheduleDayOverrideDraft,
): ScheduleDayOverrideDraftValidation {
    if (draft.mode != ScheduleDayOverrideMode.CUSTOM_HOURS) {
        return ScheduleDayOverrideDraftValidation.Valid
    }
    if (draft.intervals.isEmpty()) {
        return ScheduleDayOverrideDraftValidation.MissingCustomHours
    }
    // Duplicate ids are checked before hours, so a draft with both faults reports only the
    // duplicate.
    draft.intervals.duplicateIntervalIdOrNull()?.let {
        return ScheduleDayOverrideDraftValidation.DuplicateIntervalId(it)
    }
    draft.intervals
        .firstOrNull {
            !SchedulingPersistedValues.isValidMinuteRange(
                startMinute = it.startMinute,
                endMinute = it.endMinute,
            )
        }
        ?.let {
            return ScheduleDayOverrideDraftValidation.InvalidHours(it.id)
        }
    // The overlap check runs only once every interval has passed the range check.
    draft.intervals.overlappingPairOrNull()?.let { (first, second) ->
        return ScheduleDayOverrideDraftValidation.OverlappingIntervals(
            firstIntervalId = first.id,
            secondIntervalId = second.id,
        )
    }
    return ScheduleDayOverrideDraftValidation.Valid
}
