package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import java.time.Instant
import java.util.UUID

internal class RoomVelvitixWriteScope(
    private val syncOutboxDao: SyncOutboxDao,
    private val syncRejectedChangeDao: SyncRejectedChangeDao,
    private val generateOutboxEntryId: () -> UUID,
    val now: Instant,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    override suspend fun enqueueSyncOutbox(entityType: SyncOutboxEntityType, entityId: UUID, op: SyncOutboxOp): SyncOutboxEntry {
        ensureOpen()
        releasePreparedBatchIfFrozen(entityType, entityId)

        writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
            // Rejected changes recorded for this entity are resolved before the new change is
            // queued, stamped with the same `now`.
            syncRejectedChangeDao.resolveMatching(
                entityType.rawValue,
                entityId,
                now,
            )
        }

        // A pending entry for the same entity keeps its id and is overwritten.
        val existing = syncOutboxDao.getPending(entityType.rawValue, entityId)
        // `now` is fixed when the scope is built, so every row written through one scope shares a
        // single timestamp.
        val record = SyncOutboxEntry(
            existing?.id ?: generateOutboxEntryId(),
            entityType,
            entityId,
            op,
            now,
            null,
        )
        val entity = record.toEntity()
        if (existing == null) {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncOutboxDao.insert(entity)
            }
        } else {
            // The pending row was just read, so this update is expected to touch exactly one row.
            ensureSingleRow(
                PersistedModelType.SYNC_OUTBOX_ENTRY,
                writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                    syncOutboxDao.update(entity)
                },
            )
        }
        bumpSyncStoreRevision()
        return record
    }

}
