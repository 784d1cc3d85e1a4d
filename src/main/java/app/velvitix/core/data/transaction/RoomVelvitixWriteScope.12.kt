package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleVersionTransactionDataSource
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleVersion
import java.util.UUID

/**
 * Each update reads the stored row, applies the transform, validates, writes, checks the row
 * count, then queues sync, in that order.
 */
class RoomVelvitixWriteScope(
    private val calendarBlockDao: CalendarBlockDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
    private val workScheduleVersionDao: WorkScheduleVersionTransactionDataSource,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    override suspend fun updateCalendarBlock(
        id: UUID,
        transform: (CalendarBlock) -> CalendarBlock,
    ): CalendarBlock {
        val current = requireCalendarBlock(id)
        // The transform receives the stored row. Its result is what gets validated, written and
        // returned.
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.CALENDAR_BLOCK,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = markerTransitionIsValid(current.deletedAt, replacement.deletedAt, false),
        )
        val affected = writeStatement(PersistedModelType.CALENDAR_BLOCK) {
            calendarBlockDao.update(writeValue(replacement.toEntity()))
        }
        // The affected-row count is checked before any outbox entry is queued.
        ensureSingleRow(PersistedModelType.CALENDAR_BLOCK, affected)
        // The operation is chosen from the replacement's deletedAt, not the stored one.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.CALENDAR_BLOCK,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    override suspend fun updateWorkSchedule(
        id: UUID,
        transform: (WorkSchedule) -> WorkSchedule,
    ): WorkSchedule {
        val current = requireWorkSchedule(id)
        val replacement = transform(current)
        // Unlike the other two updates, deletedAt must stay exactly as stored, so this path can
        // neither delete nor restore a schedule.
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = replacement.deletedAt == current.deletedAt,
        )
        val affected = writeStatement(PersistedModelType.WORK_SCHEDULE) {
            workScheduleDao.update(writeValue(replacement.toEntity()))
        }
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE, affected)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    override suspend fun updateWorkScheduleVersion(
        id: UUID,
        transform: (WorkScheduleVersion) -> WorkScheduleVersion,
    ): WorkScheduleVersion {
        val current = requireWorkScheduleVersion(id)
        val replacement = transform(current)
        // A version's schedule id and effective-from date must equal the stored row's, so a
        // transform cannot move a version to another schedule or date.
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = current.workScheduleId == replacement.workScheduleId &&
                current.effectiveFromLocalDate == replacement.effectiveFromLocalDate,
            markerIsValid = markerTransitionIsValid(current.deletedAt, replacement.deletedAt, false),
        )
        val affected = writeStatement(PersistedModelType.WORK_SCHEDULE_VERSION) {
            workScheduleVersionDao.update(writeValue(replacement.toEntity()))
        }
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE_VERSION, affected)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_VERSION,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // Changing a version also queues its parent schedule. The stable-field check keeps this id
        // equal to the stored one.
        enqueueScheduleRootForSync(replacement.workScheduleId)
        return replacement
    }

}
