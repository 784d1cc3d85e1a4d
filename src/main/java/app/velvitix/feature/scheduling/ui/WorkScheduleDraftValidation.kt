/*
 * Lists the possible outcomes of checking a work schedule draft. Cases without data describe the
 * whole draft, and data classes carry the weekday or interval IDs that locate the problem.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import java.util.UUID

/**
 * Because the interface is sealed, a `when` over these cases can be exhaustive.
 */
sealed interface WorkScheduleDraftValidation {
    data object UnsupportedTimeZone : WorkScheduleDraftValidation
    data object NoWorkingDay : WorkScheduleDraftValidation
    data class MissingHours(val weekday: ScheduleWeekday) : WorkScheduleDraftValidation
    data class InvalidHours(val weekday: ScheduleWeekday, val intervalId: UUID) :
        WorkScheduleDraftValidation

    /**
     * Equality compares both IDs in order, so swapping the two IDs gives an unequal value.
     */
    data class OverlappingIntervals(
        val weekday: ScheduleWeekday,
        val firstIntervalId: UUID,
        val secondIntervalId: UUID,
    ) : WorkScheduleDraftValidation

    data class DuplicateIntervalId(val intervalId: UUID) : WorkScheduleDraftValidation
    data object Valid : WorkScheduleDraftValidation
}
