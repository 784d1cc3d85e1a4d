package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.WorkScheduleInterval
import java.util.UUID

// Update operations for work schedule intervals and schedule day overrides: each one
// validates the change, writes it through the DAO and queues the matching sync entries.
class RoomVelvitixWriteScope(
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    override suspend fun updateWorkScheduleInterval(
        id: UUID,
        transform: (WorkScheduleInterval) -> WorkScheduleInterval,
    ): WorkScheduleInterval {
        // transform receives the stored value; its result is what gets written.
        val current = requireWorkScheduleInterval(id)
        val replacement = transform(current)
        // Nothing is written until the replacement passes these checks against the stored row:
        // same id and createdAt, and the interval keeps its version, weekday and start and end
        // minutes.
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch =
                current.scheduleVersionId == replacement.scheduleVersionId &&
                    current.weekday == replacement.weekday &&
                    current.startMinute == replacement.startMinute &&
                    current.endMinute == replacement.endMinute,
            markerIsValid =
                markerTransitionIsValid(
                    current.deletedAt,
                    replacement.deletedAt,
                    false,
                ),
        )
        val affectedRows =
            writeStatement(PersistedModelType.WORK_SCHEDULE_INTERVAL) {
                workScheduleIntervalDao.update(replacement.toEntity().writeValue())
            }
        // Sync entries are queued only after the affected-row count has been checked.
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE_INTERVAL, affectedRows)
        // The outbox operation is derived from the replacement's deletedAt, so a deletion marker
        // set through transform is synced as a tombstone.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_INTERVAL,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // The owning schedule is queued for sync as well, found through the interval's schedule
        // version, so an interval change also travels with its schedule root.
        enqueueScheduleRootForSyncOfVersion(replacement.scheduleVersionId)
        return replacement
    }

    override suspend fun updateScheduleDayOverride(
        id: UUID,
        transform: (ScheduleDayOverride) -> ScheduleDayOverride,
    ): ScheduleDayOverride {
        val current = requireScheduleDayOverride(id)
        val replacement = transform(current)
        // For overrides, the work schedule, date and kind must stay as stored.
        validateUpdate(
            modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch =
                current.workScheduleId == replacement.workScheduleId &&
                    current.localDate == replacement.localDate &&
                    current.kind == replacement.kind,
            markerIsValid =
                markerTransitionIsValid(
                    current.deletedAt,
                    replacement.deletedAt,
                    false,
                ),
        )
        val affectedRows =
            writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE) {
                scheduleDayOverrideDao.update(replacement.toEntity().writeValue())
            }
        ensureSingleRow(PersistedModelType.SCHEDULE_DAY_OVERRIDE, affectedRows)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // Overrides reference the work schedule directly, so the root is queued by that id rather
        // than via a version.
        enqueueScheduleRootForSync(replacement.workScheduleId)
        return replacement
    }

}
