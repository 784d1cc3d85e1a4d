/*
 * Holds one package usage, meaning units used by an appointment on a date, as a sync wire record.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

data class SyncPackageUsageRecord(
    override val id: UUID,
    val packageId: UUID,
    val appointmentId: UUID,
    val units: Int,
    val usedAt: LocalDate,
    val note: String?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType get() = SyncEntityType.PACKAGE_USAGE
    /**
     * Mirrors deletedAt, so a record with no deletion time has a null tombstone marker.
     */
    override val tombstoneMarker: Instant? get() = deletedAt
}
