/*
 * Describes what to load; a null id means nothing is active.
 */
package app.velvitix.app.environment

import java.util.UUID

internal data class AppointmentDetailReadRequest(
    val appointmentId: UUID? = null,
    val generation: Long = 0L,
)
