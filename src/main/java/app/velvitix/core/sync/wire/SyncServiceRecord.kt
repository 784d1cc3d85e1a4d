/*
 * Carries one service entry in sync wire form, with entity type fixed to SERVICE.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncServiceRecord(
    override val id: UUID,
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long?,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val archivedAt: Instant?,
) : SyncWireRecord {
    /**
     * This is a computed getter rather than a constructor property, so the data-class equals, copy
     * and componentN ignore it.
     */
    override val entityType: SyncEntityType
        get() = SyncEntityType.SERVICE
}
