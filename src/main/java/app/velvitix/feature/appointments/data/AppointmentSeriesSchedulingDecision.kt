/*
 * Either an approved list of series start instants with the package zone, or a rejection that
 * carries the reason.
 */
package app.velvitix.feature.appointments.data

import java.time.Instant
import java.time.ZoneId

/** Scheduling result for a requested series package. */
internal sealed interface AppointmentSeriesSchedulingDecision {
    /**
     * Approval can still carry start instants that conflict.
     */
    data class Approved(
        val startDates: List<Instant>,
        val conflictingStartDates: Set<Instant>,
        val packageZoneId: ZoneId
    ) : AppointmentSeriesSchedulingDecision

    data class Rejected(
        val rejection: AppointmentMutationRejection
    ) : AppointmentSeriesSchedulingDecision
}
