package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import java.util.UUID

class RoomVelvitixWriteScope(
    private val clientDao: ClientDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    /**
     * Validation, the conditional insert, the row check and the outbox entries run in this order,
     * so outbox entries are queued only after the row check.
     */
    override suspend fun insertScheduleDayOverride(value: ScheduleDayOverride): ScheduleDayOverride {
        validateSchedulingInsert(
            PersistedModelType.SCHEDULE_DAY_OVERRIDE,
            value.createdAt,
            value.updatedAt,
            value.deletedAt,
        )
        val inserted = writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE) {
            val entity = value.toEntity().writeValue()
            scheduleDayOverrideDao.insertIfNoActiveOverrideForDate(entity)
        }
        // A skipped insert (an active override already exists for the date) counts as zero rows.
        ensureSingleRow(PersistedModelType.SCHEDULE_DAY_OVERRIDE, if (inserted) 1 else 0)
        enqueueSyncOutbox(
            SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE,
            value.id,
            tombstoneOpFor(value.deletedAt),
        )
        // The owning work schedule is queued too, after the override's own entry.
        enqueueScheduleRootForSync(value.workScheduleId)
        return value
    }
    override suspend fun insertScheduleDayOverrideInterval(
        value: ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval {
        validateSchedulingInsert(
            PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            value.createdAt,
            value.updatedAt,
            value.deletedAt,
        )
        writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL) {
            val entity = value.toEntity().writeValue()
            scheduleDayOverrideIntervalDao.insert(entity)
        }
        enqueueSyncOutbox(
            SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            value.id,
            tombstoneOpFor(value.deletedAt),
        )
        // The schedule root owning the parent day override is queued for sync as well.
        enqueueScheduleRootForSyncOfOverride(value.dayOverrideId)
        return value
    }
    override suspend fun updateClient(id: UUID, transform: (Client) -> Client): Client {
        // The transform receives the stored client, so its result is validated against the current
        // values.
        val current = requireClient(id)
        val replacement = transform(current)
        // Only the id, createdAt, updatedAt and the archivedAt transition are checked here.
        // archivedAt may be set, cleared or replaced with another timestamp.
        validateUpdate(
            modelType = PersistedModelType.CLIENT,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = markerTransitionIsValid(
                current = current.archivedAt,
                replacement = replacement.archivedAt,
                canClear = true,
                canReplace = true,
            ),
        )
        val affectedRows = writeStatement(PersistedModelType.CLIENT) {
            clientDao.update(replacement.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.CLIENT, affectedRows)
        // This is always queued as UPSERT, even when archivedAt is set, so archiving a client does
        // not produce a tombstone op.
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT, replacement.id, SyncOutboxOp.UPSERT)
        // The transformed value is returned as given, not reread from the database.
        return replacement
    }
}
