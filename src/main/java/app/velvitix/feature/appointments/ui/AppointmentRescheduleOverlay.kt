/*
 * Models the one overlay, if any, shown over appointment rescheduling: none, an overlap warning, a
 * scope choice, a series conflict warning or an error. Both warning variants keep the pending
 * start instant, duration and display zone next to their confirmation values.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Instant
import java.time.ZoneId

sealed interface AppointmentRescheduleOverlay {
    data object None : AppointmentRescheduleOverlay

    data class OverlapWarning(
        val warnings: AppointmentSchedulingUiWarnings,
        val confirmation: SchedulingWarningConfirmation,
        val displayZoneId: ZoneId,
        val pendingStartsAt: Instant,
        val pendingDurationMinutes: Int,
    ) : AppointmentRescheduleOverlay

    data class ScopeChoice(
        val followingCount: Int,
    ) : AppointmentRescheduleOverlay

    /**
     * Only skipConflictingConfirmation is nullable; moveAllConfirmation must always be present.
     */
    data class SeriesOverlapWarning(
        val days: List<AppointmentSeriesUiConflictDay>,
        val totalCount: Int,
        val conflictFreeCount: Int,
        val moveAllConfirmation: SchedulingWarningConfirmation,
        val skipConflictingConfirmation: SchedulingWarningConfirmation?,
        val displayZoneId: ZoneId,
        val pendingStartsAt: Instant,
        val pendingDurationMinutes: Int,
    ) : AppointmentRescheduleOverlay {
        /**
         * Counts series dates left out; for example, totalCount 10 and conflictFreeCount 7 give 3.
         */
        val skippedCount: Int
            get() = totalCount - conflictFreeCount
    }

    data class Error(
        val message: String,
    ) : AppointmentRescheduleOverlay
}
