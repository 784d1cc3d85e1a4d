/*
 * Bundles a cancellation request: which appointment, the status and update time last seen, and the
 * intent.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

data class CancelAppointmentCommand(
    val appointmentId: UUID,
    val expectedStatus: AppointmentStatus,
    val expectedAppointmentUpdatedAt: Instant,
    val intent: AppointmentCancellationIntent,
)
