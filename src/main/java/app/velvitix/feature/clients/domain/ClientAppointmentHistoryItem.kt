/*
 * Pairs an appointment with whether it is fully paid and with optional written-off and planned
 * package titles.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.model.Appointment

data class ClientAppointmentHistoryItem(
    val appointment: Appointment,
    val isFullyPaid: Boolean,
    val writtenOffPackageTitle: String?,
    val plannedPackageTitle: String?,
)
