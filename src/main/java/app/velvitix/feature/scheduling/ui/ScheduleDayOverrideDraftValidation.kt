/*
 * Results of draft validation. Each failure carries the id or ids of the intervals involved, so
 * the UI can point at the interval that needs fixing.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

sealed interface ScheduleDayOverrideDraftValidation {
    data object Valid : ScheduleDayOverrideDraftValidation

    data object MissingCustomHours : ScheduleDayOverrideDraftValidation

    data class DuplicateIntervalId(val intervalId: UUID) : ScheduleDayOverrideDraftValidation

    data class InvalidHours(val intervalId: UUID) : ScheduleDayOverrideDraftValidation

    data class OverlappingIntervals(
        val firstIntervalId: UUID,
        val secondIntervalId: UUID,
    ) : ScheduleDayOverrideDraftValidation
}
