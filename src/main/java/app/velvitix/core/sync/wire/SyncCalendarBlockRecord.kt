package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

/**
 * Wire record for one calendar block. A non-null [deletedAt] serves as the
 * tombstone marker.
 */
public data class SyncCalendarBlockRecord(
    override val id: UUID,
    val title: String,
    val note: String?,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
    val timeZoneIdentifier: String,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType get() = SyncEntityType.CALENDAR_BLOCK
    /**
     * Tombstone state comes only from deletedAt, so a record with deletedAt set counts as deleted
     * whatever its other fields hold.
     */
    override val tombstoneMarker: Instant? get() = deletedAt
}
