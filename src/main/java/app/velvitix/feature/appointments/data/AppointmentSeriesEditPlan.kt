/*
 * Sealed choices for how an edit to a series appointment applies: to one appointment, to the
 * following members, by moving the following members, or by starting a series.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Instant

sealed interface AppointmentSeriesEditPlan {
    data object SingleAppointment : AppointmentSeriesEditPlan
    data object ChangeFollowingMembers : AppointmentSeriesEditPlan
    data class MoveFollowingMembers(
        val skipsConflictingDates: Boolean = false,
        val warningConfirmation: SchedulingWarningConfirmation? = null,
    ) : AppointmentSeriesEditPlan

    /**
     * Carries explicit start dates; by default conflicts are not skipped and no warning is
     * confirmed.
     */
    data class StartSeries(
        val startDates: List<Instant>,
        val skipsConflictingDates: Boolean = false,
        val warningConfirmation: SchedulingWarningConfirmation? = null,
    ) : AppointmentSeriesEditPlan
}
