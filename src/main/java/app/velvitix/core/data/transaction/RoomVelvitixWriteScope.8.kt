package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleVersionTransactionDataSource
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion

// Insert operations validate the row, write it through its DAO, record a sync outbox
// entry and, for versions and intervals, refresh the owning schedule root.
internal class RoomVelvitixWriteScope(
    private val workScheduleDao: WorkScheduleTransactionDataSource,
    private val workScheduleVersionDao: WorkScheduleVersionTransactionDataSource,
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    /**
     * Validation runs first, so nothing is written or queued for a row whose timestamps fail the
     * check.
     */
    override suspend fun insertWorkSchedule(value: WorkSchedule): WorkSchedule {
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        // The DAO reports whether the row was inserted; map that to an affected-row count.
        ensureSingleRow(
            modelType = PersistedModelType.WORK_SCHEDULE,
            affectedRows = if (
                writeStatement(PersistedModelType.WORK_SCHEDULE) {
                    // The insert succeeds only when no active schedule exists; a false result
                    // becomes an affected-row count of 0 for ensureSingleRow.
                    workScheduleDao.insertIfNoActiveSchedule(
                        writeValue(
                            value
                                .toEntity(),
                        ),
                    )
                }
            ) 1 else 0,
        )
        // The outbox entry is recorded after the insert step, and its operation is derived from
        // deletedAt.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = value.id,
            op = tombstoneOpFor(marker = value.deletedAt),
        )
        // The caller's value is returned as given; nothing from the stored entity is read back.
        return value
    }

    override suspend fun insertWorkScheduleVersion(value: WorkScheduleVersion): WorkScheduleVersion {
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        // The DAO reports whether the row was inserted; map that to an affected-row count.
        ensureSingleRow(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            affectedRows = if (
                writeStatement(PersistedModelType.WORK_SCHEDULE_VERSION) {
                    // The insert succeeds only when no active version exists for the same date;
                    // false maps to 0 affected rows.
                    workScheduleVersionDao.insertIfNoActiveVersionForDate(
                        writeValue(
                            value
                                .toEntity(),
                        ),
                    )
                }
            ) 1 else 0,
        )
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_VERSION,
            entityId = value.id,
            op = tombstoneOpFor(marker = value.deletedAt),
        )
        // A version change also queues its owning schedule root, found through workScheduleId.
        enqueueScheduleRootForSync(value.workScheduleId)
        return value
    }

    override suspend fun insertWorkScheduleInterval(value: WorkScheduleInterval): WorkScheduleInterval {
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        // Unlike schedules and versions, this insert has no active-row condition and no
        // affected-row count.
        writeStatement(PersistedModelType.WORK_SCHEDULE_INTERVAL) {
            workScheduleIntervalDao.insert(
                writeValue(
                    value
                        .toEntity(),
                ),
            )
        }
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_INTERVAL,
            entityId = value.id,
            op = tombstoneOpFor(marker = value.deletedAt),
        )
        // An interval holds only its version id, so the schedule root is reached through that
        // version.
        enqueueScheduleRootForSyncOfVersion(value.scheduleVersionId)
        return value
    }

}
