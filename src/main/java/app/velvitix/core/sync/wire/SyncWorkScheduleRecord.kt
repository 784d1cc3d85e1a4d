/*
 * Carries one work schedule through sync as a wire record tagged WORK_SCHEDULE, whose tombstone
 * marker reads straight from deletedAt.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

data class SyncWorkScheduleRecord(
    override val id: UUID,
    val timeZoneIdentifier: String,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType
        get() = SyncEntityType.WORK_SCHEDULE
    override val tombstoneMarker: Instant?
        get() = deletedAt
}
