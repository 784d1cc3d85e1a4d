/*
 * Pairs an appointment with the role it plays in a client summary.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.model.Appointment

data class ClientSummaryAppointment(
    val kind: ClientSummaryAppointmentKind,
    val appointment: Appointment,
)
