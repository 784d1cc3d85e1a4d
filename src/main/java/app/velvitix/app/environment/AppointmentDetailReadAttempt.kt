/*
 * Identifies one read by its appointment id and retry generation.
 */
package app.velvitix.app.environment

import java.util.UUID

internal data class AppointmentDetailReadAttempt(
    val appointmentId: UUID,
    val generation: Long,
)
