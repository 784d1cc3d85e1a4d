/*
 * Internal two-case result of applying a change across a series: either the resulting appointments
 * or a single rejection.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment

internal sealed interface AppointmentSeriesApplyResult {
    data class Applied(
        val appointments: List<Appointment>,
    ) : AppointmentSeriesApplyResult

    data class Rejected(
        val rejection: AppointmentMutationRejection,
    ) : AppointmentSeriesApplyResult
}
