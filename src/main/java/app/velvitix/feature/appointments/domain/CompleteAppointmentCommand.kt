/*
 * Bundles a completion request: appointment, last seen update time, and intent.
 */
package app.velvitix.feature.appointments.domain

import java.time.Instant
import java.util.UUID

data class CompleteAppointmentCommand(
    val appointmentId: UUID,
    val expectedAppointmentUpdatedAt: Instant,
    val intent: AppointmentCompletionIntent,
)
