/*
 * Holds the sync wire form of a schedule day override: one work schedule, one local date, a kind
 * and its timestamps.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

data class SyncScheduleDayOverrideRecord(
    override val id: UUID,
    val workScheduleId: UUID,
    val localDate: LocalDate,
    val kind: ScheduleDayOverrideKind,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType
        get() = SyncEntityType.SCHEDULE_DAY_OVERRIDE

    /**
     * As in the interval record, deletedAt serves as the tombstone marker, so both types expose it
     * through SyncWireRecord in the same way.
     */
    override val tombstoneMarker: Instant?
        get() = deletedAt
}
