package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.database.dao.SyncFrozenPushBatchDao
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncPushLifecycleDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import app.velvitix.core.database.dao.SyncReplicaStateDao
import app.velvitix.core.database.dao.SyncStoreStateDao
import app.velvitix.core.database.entity.SyncStoreStateEntity
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.state.SyncStateSingletons
import app.velvitix.core.sync.state.SyncStateValidationException
import java.time.Instant
import java.util.UUID

/**
 * Every write in this scope stamps the same now.
 */
class RoomVelvitixWriteScope(
    private val syncOutboxDao: SyncOutboxDao,
    private val syncReplicaStateDao: SyncReplicaStateDao,
    private val syncFrozenPushBatchDao: SyncFrozenPushBatchDao,
    private val syncStoreStateDao: SyncStoreStateDao,
    private val syncPushLifecycleDao: SyncPushLifecycleDao,
    private val syncRejectedChangeDao: SyncRejectedChangeDao,
    val now: Instant,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    // Abandons the in-flight batch of a marked outbox entry while that batch is still only prepared.
    private suspend fun releasePreparedBatchIfFrozen(
        entityType: SyncOutboxEntityType,
        entityId: UUID,
    ) {
        // An entry that is not marked has no batch to release.
        val targetFreeze = syncOutboxDao.getMarked(entityType.rawValue, entityId) ?: return
        val preparedBatchId =
            targetFreeze.inFlightBatchId
                ?: invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val openFreezes = syncPushLifecycleDao.getAll()
        // Exactly one open push lifecycle row must exist, and it must be the batch the marked
        // entry points at; anything else is an invalid write intent.
        if (openFreezes.size > 1) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val openFreeze =
            openFreezes.singleOrNull()
                ?: invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        if (openFreeze.id != preparedBatchId) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        // Only a PREPARED batch is abandoned; in any other phase the batch is left untouched and
        // nothing is written.
        if (openFreeze.phase != SyncPushLifecyclePhase.PREPARED.rawValue) return

        try {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStateActions().abandonPreparedBatch(
                    preparedBatchId,
                    now,
                )
            }
        } catch (_: SyncStateValidationException) {
            invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        }
    }

    private fun syncStateActions(): SyncStateActions =
        SyncStateActions(
            replicaStateDao = syncReplicaStateDao,
            frozenPushBatchDao = syncFrozenPushBatchDao,
            storeStateDao = syncStoreStateDao,
            pushLifecycleDao = syncPushLifecycleDao,
            rejectedChangeDao = syncRejectedChangeDao,
            syncOutboxDao = syncOutboxDao,
        )

    // Creates the store state row at revision 1, or increments the revision of the existing row.
    private suspend fun bumpSyncStoreRevision() {
        val stores = syncStoreStateDao.getAll()
        // The store state is a single row; more than one is an invalid write intent.
        if (stores.size > 1) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val current = stores.singleOrNull()
        if (current == null) {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStoreStateDao.insert(
                    SyncStoreStateEntity(
                        id = SyncStateSingletons.STORE_STATE_ID,
                        revision = 1,
                        updatedAt = now,
                    ),
                )
            }
            return
        }
        // A negative revision is rejected, and Long.MAX_VALUE is rejected so that adding 1 cannot
        // overflow; revision 7 becomes 8.
        if (current.revision < 0 || current.revision == Long.MAX_VALUE) {
            invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        }
        val updated =
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStoreStateDao.update(
                    current.copy(
                        revision = current.revision + 1,
                        updatedAt = now,
                    ),
                )
            }
        // The result of the update goes to ensureSingleRow.
        ensureSingleRow(PersistedModelType.SYNC_OUTBOX_ENTRY, updated)
    }
}
