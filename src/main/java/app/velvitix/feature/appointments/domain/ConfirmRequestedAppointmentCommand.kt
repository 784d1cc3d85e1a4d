package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

/**
 * Explicit master confirmation command.
 */
data class ConfirmRequestedAppointmentCommand(
    val appointmentId: UUID,
    val expectedStatus: AppointmentStatus,
    val expectedAppointmentUpdatedAt: Instant,
)
