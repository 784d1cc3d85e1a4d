/*
 * Holds the overlay shown over the series extension screen: nothing, the end date picker, or an
 * overlap warning carrying conflicting days, counts, display zone and the confirmations for
 * creating all or skipping conflicts.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.ZoneId

sealed interface AppointmentSeriesExtensionOverlay {
    data object None : AppointmentSeriesExtensionOverlay
    data object EndDatePicker : AppointmentSeriesExtensionOverlay

    data class OverlapWarning(
        val days: List<AppointmentSeriesUiConflictDay>,
        val totalCount: Int,
        val conflictFreeCount: Int,
        val createAllConfirmation: SchedulingWarningConfirmation,
        val skipConflictingConfirmation: SchedulingWarningConfirmation?,
        val displayZoneId: ZoneId,
    ) : AppointmentSeriesExtensionOverlay {
        /**
         * Computed on each read; for example, totalCount 10 and conflictFreeCount 7 give 3.
         */
        val skippedCount: Int
            get() = totalCount - conflictFreeCount
    }
}
