/*
 * Carries one appointment and its nested service lines as a sync wire record. Entity type and
 * tombstone marker are computed getters rather than constructor fields, so copy() can never change
 * them.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

data class SyncAppointmentRecord(
    override val id: UUID,
    val clientId: UUID,
    val startsAt: Instant,
    val durationMinutes: Int,
    val serviceName: String?,
    val priceMinor: Long?,
    val note: String?,
    val plannedPackageId: UUID?,
    val seriesId: UUID?,
    val status: AppointmentStatus,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
    val serviceLines: List<SyncAppointmentServiceLineRecord>,
) : SyncWireRecord {
    override val entityType: SyncEntityType get() = SyncEntityType.APPOINTMENT
    /**
     * Returns deletedAt itself, so the marker is null exactly when the appointment has no deletion
     * time.
     */
    override val tombstoneMarker: Instant? get() = deletedAt
}
