/*
 * Immutable record of one titled line tied to an appointmentId, ordered by sortIndex; serviceId
 * and priceMinor default to null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class AppointmentServiceLineEntity(
    val id: UUID,
    val appointmentId: UUID,
    val serviceId: UUID? = null,
    val title: String,
    val durationMinutes: Int,
    val priceMinor: Long? = null,
    val sortIndex: Long,
    val createdAt: Instant,
    val updatedAt: Instant,
)
