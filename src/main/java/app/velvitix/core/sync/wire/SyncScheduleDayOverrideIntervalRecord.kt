/*
 * Holds the sync wire form of one start and end minute range, linked to its day override by
 * dayOverrideId.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncScheduleDayOverrideIntervalRecord(
    override val id: UUID,
    val dayOverrideId: UUID,
    val startMinute: Int,
    val endMinute: Int,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    /**
     * The entity type is fixed for this class rather than stored, so every instance reports the
     * same value.
     */
    override val entityType: SyncEntityType
        get() = SyncEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL

    override val tombstoneMarker: Instant?
        get() = deletedAt
}
