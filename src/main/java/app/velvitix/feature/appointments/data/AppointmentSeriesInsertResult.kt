/*
 * Outcome of inserting series members: either the created appointments with their service lines,
 * or a rejection.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine

internal sealed interface AppointmentSeriesInsertResult {
    data class Inserted(
        val appointments: List<Appointment>,
        val serviceLines: List<AppointmentServiceLine>,
    ) : AppointmentSeriesInsertResult
    /**
     * Wraps the mutation rejection in place of any appointments.
     */
    data class Rejected(val rejection: AppointmentMutationRejection) : AppointmentSeriesInsertResult
}
