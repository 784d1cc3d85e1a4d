/*
 * Carries one dated version of a work schedule through sync, linked to its parent by
 * workScheduleId and tagged WORK_SCHEDULE_VERSION.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

data class SyncWorkScheduleVersionRecord(
    override val id: UUID,
    val workScheduleId: UUID,
    val effectiveFromLocalDate: LocalDate,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val deletedAt: Instant?,
) : SyncWireRecord {
    override val entityType: SyncEntityType
        get() = SyncEntityType.WORK_SCHEDULE_VERSION
    override val tombstoneMarker: Instant?
        get() = deletedAt
}
