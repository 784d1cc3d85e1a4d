/*
 * Wire record for one weekly work-schedule interval: a weekday with start and end minutes under a
 * schedule version, logically deleted once deletedAt is set.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.ScheduleWeekday
import java.time.Instant
import java.util.UUID

public data class SyncWorkScheduleIntervalRecord(
    override val id: UUID,
    public val scheduleVersionId: UUID,
    public val weekday: ScheduleWeekday,
    public val startMinute: Int,
    public val endMinute: Int,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    public val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType get() = SyncEntityType.WORK_SCHEDULE_INTERVAL
    /**
     * A non-null deletedAt makes SyncWireOperationRules reject an UPSERT of this record.
     */
    override val tombstoneMarker: Instant? get() = deletedAt
}
