/*
 * Describes one appointment's id, time span and optional client name for scheduling display.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.util.UUID

data class AppointmentSchedulingUiAppointment(
    val appointmentId: UUID,
    val clientName: String?,
    val startsAt: Instant,
    val endsAt: Instant,
)
