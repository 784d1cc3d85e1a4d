/*
 * Reasons a scheduling mutation can fail validation. Singleton objects name problems that need no
 * detail. Data classes carry the child UUIDs and values needed to point at the offending entry.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

sealed interface SchedulingMutationValidationError {
    data object EmptyCalendarBlockTitle : SchedulingMutationValidationError
    data object InvalidCalendarBlockTimeRange : SchedulingMutationValidationError
    data object InvalidLocalDate : SchedulingMutationValidationError
    data object InvalidTimeZoneIdentifier : SchedulingMutationValidationError
    data object ReplacementVersionIdMatchesSource : SchedulingMutationValidationError
    data object CustomHoursAreEmpty : SchedulingMutationValidationError
    data object DayOffHasIntervals : SchedulingMutationValidationError
    data class DuplicateChildId(val childId: UUID) : SchedulingMutationValidationError
    /**
     * Keeps the weekday string as received, since it could not be turned into a valid weekday.
     */
    data class InvalidWeekday(val childId: UUID, val weekdayRawValue: String) : SchedulingMutationValidationError
    /**
     * Holds the rejected start and end minutes together with the child they came from.
     */
    data class InvalidMinuteRange(
        val childId: UUID,
        val startMinute: Int,
        val endMinute: Int,
    ) : SchedulingMutationValidationError
    /**
     * Names both children so that the clashing pair of intervals can be reported together.
     */
    data class OverlappingIntervals(
        val firstChildId: UUID,
        val secondChildId: UUID,
    ) : SchedulingMutationValidationError
}
