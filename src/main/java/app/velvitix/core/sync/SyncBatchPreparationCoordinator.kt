/*
 * Prepares the next sync push batch, or returns the one already in progress, inside the store
 * write gate and a single Room transaction. It first validates stored replica, frozen batch,
 * lifecycle and outbox state, then returns early for a running initial binding, an existing batch,
 * or a blocking condition. Otherwise it plans outbox rows against the data graph, selects a batch,
 * freezes it, marks its outbox rows in flight, links it to the replica, and records a PREPARED
 * lifecycle at a newly bumped store revision. The stored state is validated again before the
 * frozen batch is returned.
 */
package app.velvitix.core.sync

import androidx.room.withTransaction
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.StoreWriteGateResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.planning.SyncOutboxEntrySnapshot
import app.velvitix.core.sync.planning.SyncPlanningSnapshotLoader
import app.velvitix.core.sync.planning.SyncPushBatchSelectionException
import app.velvitix.core.sync.planning.SyncPushBatchSelectionLimits
import app.velvitix.core.sync.planning.SyncPushBatchSelector
import app.velvitix.core.sync.planning.SyncValidationUnitPlanner
import app.velvitix.core.database.entity.SyncFrozenPushBatchEntity
import app.velvitix.core.database.entity.SyncPushLifecycleEntity
import app.velvitix.core.sync.state.SyncReplicaPhase
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.state.SyncStateValidationException
import java.util.UUID

/**
 * The id from generateId is used as the frozen batch id, the selection idempotency key, the outbox
 * rows' inFlightBatchId, the replica's activePushBatchId and the lifecycle id, so one prepared
 * batch shares a single UUID across all of these records.
 */
internal class SyncBatchPreparationCoordinator(
    private val database: VelvitixDatabase,
    private val storeWriteGate: VelvitixStoreWriteGate,
    private val persistenceClock: PersistenceClock,
    private val generateId: () -> UUID,
    private val limits: SyncPushBatchSelectionLimits = SyncPushBatchSelectionLimits.PRODUCTION,
) {
    /**
     * A rejected gate maps to STORE_UNAVAILABLE. An exception thrown inside withTransaction, such
     * as SyncStateValidationException, rolls back every write from this call and then propagates
     * to the caller.
     */
    suspend fun loadOrFreezeNext(): SyncBatchPreparationResult =
        when (val gateResult = storeWriteGate.runWrite {
            database.withTransaction {
                loadOrFreezeInTransaction()
            }
        }) {
            is StoreWriteGateResult.Completed -> gateResult.value
            StoreWriteGateResult.Rejected -> SyncBatchPreparationResult.Blocked(
                SyncBatchPreparationBlock.STORE_UNAVAILABLE,
            )
        }

    private suspend fun loadOrFreezeInTransaction(): SyncBatchPreparationResult {
        val now = persistenceClock.now()
        val actions = SyncStateActions(
            database.syncReplicaStateDao(),
            database.syncFrozenPushBatchDao(),
            database.syncStoreStateDao(),
            database.syncPushLifecycleDao(),
            database.syncRejectedChangeDao(),
            database.syncOutboxDao(),
        )
        // The store state is initialized before any validation because the returned revision is
        // needed to validate the lifecycle.
        val storeRevision = actions.initializeStoreStateIfNeeded(now)
        val replica = actions.validatedReplicaState()
        val frozen = actions.validatedFrozenBatch(replica)
        val lifecycle = actions.validatedLifecycle(frozen, storeRevision)
        // A frozen batch with no lifecycle is treated as corrupt state rather than as a batch to
        // resume.
        if (frozen != null && lifecycle == null) {
            throw SyncStateValidationException(SyncStateValidationException.Kind.ORPHAN_FROZEN_BATCH)
        }
        val lifecyclePhase = lifecycle?.phase
        actions.validateOutboxTopology(lifecyclePhase, frozen)

        val initialLeases = database.syncInitialBindingLifecycleDao().getAll()
        if (initialLeases.isNotEmpty()) {
            // At most one initial binding lease may exist, and never alongside a push lifecycle. A
            // single lease on its own only blocks preparation.
            if (initialLeases.size > 1 || lifecycle != null) {
                throw SyncStateValidationException(SyncStateValidationException.Kind.MULTIPLE_LIFECYCLES)
            }
            return SyncBatchPreparationResult.Blocked(
                SyncBatchPreparationBlock.INITIAL_BINDING_IN_PROGRESS,
            )
        }

        // A batch that is already frozen is never frozen again. PREPARED returns it as Existing,
        // and the later phases return it as Resumable with that phase.
        if (lifecycle != null && frozen != null) {
            return when (lifecycle.phase) {
                app.velvitix.core.sync.state.SyncPushLifecyclePhase.PREPARED ->
                    SyncBatchPreparationResult.Existing(frozen)

                app.velvitix.core.sync.state.SyncPushLifecyclePhase.RECOVERING,
                app.velvitix.core.sync.state.SyncPushLifecyclePhase.AWAITING_ACK,
                app.velvitix.core.sync.state.SyncPushLifecyclePhase.CATCH_UP_REQUIRED ->
                    SyncBatchPreparationResult.Resumable(
                        batch = frozen,
                        phase = lifecycle.phase,
                    )
            }
        }

        // The blocking checks run in this order: no replica, a replica not in READY, and then
        // unresolved rejected changes.
        if (replica == null) {
            return SyncBatchPreparationResult.Blocked(SyncBatchPreparationBlock.UNBOUND)
        }
        if (replica.phase != SyncReplicaPhase.READY) {
            return SyncBatchPreparationResult.Blocked(
                SyncBatchPreparationBlock.REPLACE_REQUIRED,
            )
        }
        if (actions.unresolvedRejectionCount() != 0) {
            return SyncBatchPreparationResult.Blocked(
                SyncBatchPreparationBlock.REJECTED_CHANGE,
            )
        }

        val outboxRows = database.syncOutboxDao().getAll()
        if (outboxRows.isEmpty()) {
            return SyncBatchPreparationResult.NoPendingChanges
        }

        // The planner works on plain snapshots of the outbox rows, including any inFlightBatchId
        // they already carry.
        val snapshots = outboxRows.map { entry ->
            SyncOutboxEntrySnapshot(
                rowId = entry.id,
                entityTypeRawValue = entry.entityType,
                entityId = entry.entityId,
                opRawValue = entry.op,
                enqueuedAt = entry.enqueuedAt,
                inFlightBatchId = entry.inFlightBatchId,
            )
        }
        val graph =
            SyncPlanningSnapshotLoader.loadGraph(database.backupExportDao())
        val plan = SyncValidationUnitPlanner.makePlan(snapshots, graph)
        // The id is generated before selection because it is the idempotency key. If selection
        // returns null, nothing is written and the id is discarded.
        val batchId = generateId()
        // Only OversizedClosure becomes a result. Any other selection exception propagates and
        // rolls back the transaction.
        val selected = try {
            SyncPushBatchSelector.selectBatch(
                plan = plan,
                accountId = replica.accountId,
                deviceId = replica.deviceId,
                baseCursor = replica.syncCursor,
                idempotencyKey = batchId,
                limits = limits,
            ) ?: return SyncBatchPreparationResult.NoPendingChanges
        } catch (error: SyncPushBatchSelectionException.OversizedClosure) {
            return SyncBatchPreparationResult.Oversized(error)
        }

        database.syncFrozenPushBatchDao().insert(
            SyncFrozenPushBatchEntity(
                id = batchId,
                accountId = replica.accountId,
                deviceId = replica.deviceId,
                baseCursor = replica.syncCursor,
                canonicalRequestBody = selected.canonicalRequestBody,
                createdAt = now,
            ),
        )
        val outboxDao = database.syncOutboxDao()
        // getValue throws if a planned change refers to a row that is not in the outbox rows
        // loaded above.
        val outboxById = outboxRows.associateBy { entry -> entry.id }
        selected.plannedChanges.forEach { plannedChange ->
            val current = outboxById.getValue(plannedChange.outboxRowId)
            outboxDao.update(
                current.copy(inFlightBatchId = batchId),
            )
        }
        // single() requires exactly one replica row and throws on zero or several.
        val currentReplica = database.syncReplicaStateDao().getAll().single()
        database.syncReplicaStateDao().update(
            currentReplica.copy(
                activePushBatchId = batchId,
                updatedAt = now,
            ),
        )
        // The bumped revision is stored as both preparedRevision and lastTransitionRevision of the
        // new PREPARED lifecycle.
        val preparedRevision = actions.bumpStoreRevision(now)
        database.syncPushLifecycleDao().insert(
            SyncPushLifecycleEntity(
                id = batchId,
                phase = app.velvitix.core.sync.state.SyncPushLifecyclePhase.PREPARED.rawValue,
                preparedRevision = preparedRevision,
                lastTransitionRevision = preparedRevision,
                updatedAt = now,
            ),
        )
        // Every record has been rewritten, so the state is validated again against
        // preparedRevision and the PREPARED phase. Any failure here throws and rolls back the new
        // batch, the outbox updates, the replica link and the lifecycle together.
        val finalReplica = actions.validatedReplicaState()
        val finalFrozen = actions.validatedFrozenBatch(finalReplica)
            ?: throw SyncStateValidationException(SyncStateValidationException.Kind.ORPHAN_FROZEN_BATCH)
        actions.validatedLifecycle(finalFrozen, preparedRevision)
        actions.validateOutboxTopology(
            phase = app.velvitix.core.sync.state.SyncPushLifecyclePhase.PREPARED,
            batch = finalFrozen,
        )
        // Frozen carries the batch as read back after validation, not the entity that was built
        // for the insert.
        return SyncBatchPreparationResult.Frozen(finalFrozen)
    }
}
