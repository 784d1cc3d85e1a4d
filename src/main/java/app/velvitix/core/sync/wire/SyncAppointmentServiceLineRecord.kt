/*
 * Describes one service line nested in an appointment record's serviceLines. It does not implement
 * SyncWireRecord, so it has no entity type or tombstone of its own.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncAppointmentServiceLineRecord(
    val id: UUID,
    val appointmentId: UUID,
    val serviceId: UUID?,
    val title: String,
    val durationMinutes: Int,
    val priceMinor: Long?,
    val sortIndex: Long,
    val createdAt: Instant,
    val updatedAt: Instant,
)
