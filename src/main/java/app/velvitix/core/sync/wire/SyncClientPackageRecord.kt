/*
 * Carries one client package as a flat sync wire record: unit counts, optional price and dates,
 * status, and the id and timestamps SyncWireRecord declares.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.ClientPackageStatus
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

data class SyncClientPackageRecord(
    override val id: UUID,
    val clientId: UUID,
    val title: String,
    val totalUnits: Int,
    val priorUsedUnits: Int?,
    val referencePriceMinor: Long?,
    val purchasedAt: LocalDate?,
    val startsAt: LocalDate?,
    val expiresAt: LocalDate?,
    val status: ClientPackageStatus,
    override val createdAt: Instant,
    override val updatedAt: Instant,
) : SyncWireRecord {
    /**
     * A getter, so every instance reports CLIENT_PACKAGE and data-class equality ignores it.
     */
    override val entityType: SyncEntityType
        get() = SyncEntityType.CLIENT_PACKAGE
}
