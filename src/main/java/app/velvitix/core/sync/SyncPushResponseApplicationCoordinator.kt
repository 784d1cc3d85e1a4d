/*
 * Applies a server's push response to the local sync store and exposes the recovering and
 * acknowledgement steps of the same batch lifecycle. Each public entry point runs its gated
 * counterpart inside storeWriteGate.runWrite and a Room transaction, and a gate rejection becomes
 * a StoreUnavailable result. applyInTransaction checks the frozen batch and lifecycle through
 * validatedWork, then pairs each result with the request change at the same index. It gathers
 * outbox deletions, rejection rows and echo versions, writes them, checks the store graph, bumps
 * the store revision and moves the lifecycle to AWAITING_ACK.
 */
package app.velvitix.core.sync

import androidx.room.withTransaction
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.StoreWriteGateResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.SyncRejectedChangeEntity
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier
import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.state.SyncFrozenPushBatchSnapshot
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncPushLifecycleSnapshot
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.state.SyncStateValidationException
import app.velvitix.core.sync.transport.SyncProtocolViolation
import app.velvitix.core.sync.transport.SyncTransportException
import app.velvitix.core.sync.wire.SyncConflictSeverity
import app.velvitix.core.sync.wire.SyncPushResponse
import app.velvitix.core.sync.wire.SyncPushResult
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireRecord
import java.util.UUID

internal class SyncPushResponseApplicationCoordinator(
    internal val database: VelvitixDatabase,
    private val storeWriteGate: VelvitixStoreWriteGate,
    internal val persistenceClock: PersistenceClock,
) {
    /**
     * If the gate rejects the write, the transaction block never runs and StoreUnavailable is
     * returned.
     */
    suspend fun markRecovering(batchId: UUID): SyncMarkRecoveringResult {
        return when (
            val result = storeWriteGate.runWrite {
                database.withTransaction {
                    markRecoveringGated(batchId)
                }
            }
        ) {
            is StoreWriteGateResult.Completed -> result.value
            StoreWriteGateResult.Rejected -> SyncMarkRecoveringResult.StoreUnavailable
        }
    }

    /**
     * A Completed gate result returns whatever the transactional apply produced, which includes
     * AlreadyApplied on a repeat.
     */
    suspend fun applyResponse(
        batchId: UUID,
        response: SyncPushResponse,
    ): SyncPushResponseApplication {
        return when (
            val result = storeWriteGate.runWrite {
                database.withTransaction {
                    applyResponseGated(batchId, response)
                }
            }
        ) {
            is StoreWriteGateResult.Completed -> result.value
            StoreWriteGateResult.Rejected -> SyncPushResponseApplication.StoreUnavailable
        }
    }

    suspend fun markAckTerminal(batchId: UUID): SyncAckSettlement {
        return when (
            val result = storeWriteGate.runWrite {
                database.withTransaction {
                    markAckTerminalGated(batchId)
                }
            }
        ) {
            is StoreWriteGateResult.Completed -> result.value
            StoreWriteGateResult.Rejected -> SyncAckSettlement.StoreUnavailable
        }
    }

    /**
     * Opens no transaction of its own, so the deletes, inserts and lifecycle update stay atomic
     * only when the caller's transaction wraps them.
     */
    internal suspend fun applyInTransaction(
        batchId: UUID,
        response: SyncPushResponse,
    ): SyncPushResponseApplication {
        // One timestamp serves the rejection rows, graph validation, revision bump and lifecycle
        // fields, so they all agree.
        val now = persistenceClock.now()
        val actions = stateActions()
        val work = validatedWork(actions, batchId)

        // AWAITING_ACK means this response was already applied, so a second call returns early and
        // writes nothing. Only RECOVERING goes on, and any other phase throws.
        when (work.lifecycle.phase) {
            SyncPushLifecyclePhase.AWAITING_ACK ->
                return SyncPushResponseApplication.AlreadyApplied

            SyncPushLifecyclePhase.RECOVERING -> Unit

            else -> throw SyncStateValidationException(
                SyncStateValidationException.Kind.INVALID_LIFECYCLE_PHASE,
            )
        }

        // Runs before any row changes, so a result list that does not match the frozen request
        // rolls back nothing and surfaces as MalformedSuccess.
        try {
            response.validateResultOrder(work.batch.request, "pushResponse")
        } catch (_: SyncWireException) {
            throw SyncTransportException.ProtocolViolation(SyncProtocolViolation.MalformedSuccess)
        }

        val outboxDao = database.syncOutboxDao()
        val applier = SyncWireRecordPersistenceApplier(database)
        val rejectionRows = mutableListOf<SyncRejectedChangeEntity>()
        val deletionIds = mutableListOf<UUID>()
        // Keyed by entity type and id, so a later result for the same key overwrites an earlier
        // echo.
        val authoritativeEchoes = mutableMapOf<SyncOutboxKey, SyncEchoVersion>()

        // The echo version is the record's updatedAt plus its tombstone marker.
        fun echoOf(record: SyncWireRecord): Pair<SyncOutboxKey, SyncEchoVersion> =
            SyncOutboxKey(record.entityType, record.id) to
                SyncEchoVersion(record.updatedAt, record.tombstoneMarker)

        // Applies the server record only when no newer local change is pending for it.
        suspend fun overlayServerRecord(serverRecord: SyncWireRecord): Boolean {
            // A pending local change is newer than the server copy, so the overlay is skipped and
            // the caller records no echo.
            val pending = outboxDao.getPending(serverRecord.entityType.rawValue, serverRecord.id)
            if (pending != null) return false
            applier.applyOne(serverRecord)
            return true
        }

        // The order check above guarantees that results[index] matches changes[index]. For
        // example, result 2 is settled against the third request change.
        response.results.forEachIndexed { index, result ->
            val change = work.batch.request.changes[index]
            // Every change must still have a marked outbox row that belongs to this batch, or the
            // whole application throws MISSING_MARKED_ROW.
            val marked = outboxDao.getMarked(change.entityType.rawValue, change.record.id)
                ?: throw SyncStateValidationException(
                    SyncStateValidationException.Kind.MISSING_MARKED_ROW,
                )
            if (marked.inFlightBatchId != batchId) {
                throw SyncStateValidationException(SyncStateValidationException.Kind.MISSING_MARKED_ROW)
            }
            when (result) {
                is SyncPushResult.Applied -> {
                    // The server accepted the local version, so the echo is taken from the pushed
                    // record itself.
                    deletionIds += marked.id
                    val echo = echoOf(change.record)
                    authoritativeEchoes[echo.first] = echo.second
                }

                is SyncPushResult.NoOp -> {
                    // NoOp and Superseded both drop the marked row, and they adopt the server
                    // record only when nothing newer is pending locally.
                    deletionIds += marked.id
                    if (overlayServerRecord(result.serverRecord)) {
                        val echo = echoOf(result.serverRecord)
                        authoritativeEchoes[echo.first] = echo.second
                    }
                }

                is SyncPushResult.Superseded -> {
                    deletionIds += marked.id
                    if (overlayServerRecord(result.serverRecord)) {
                        val echo = echoOf(result.serverRecord)
                        authoritativeEchoes[echo.first] = echo.second
                    }
                }

                is SyncPushResult.Rejected -> {
                    // A newer pending change already replaces the rejected one, so the marked row
                    // is deleted. Otherwise the row stays but is detached from this batch. A
                    // rejection row is written in both cases.
                    val newerPending = outboxDao.getPending(
                        change.entityType.rawValue,
                        change.record.id,
                    )
                    if (newerPending != null) {
                        deletionIds += marked.id
                    } else {
                        outboxDao.update(marked.copy(inFlightBatchId = null))
                    }
                    rejectionRows += SyncRejectedChangeEntity(
                        // Name-based id derived from the batch and the result index.
                        id = UUID.nameUUIDFromBytes(
                            "velvitix-sync-rejection:$batchId:$index".toByteArray(Charsets.UTF_8),
                        ),
                        accountId = work.batch.accountId,
                        deviceId = work.batch.deviceId,
                        batchId = batchId,
                        changeIndex = index,
                        entityType = change.entityType.rawValue,
                        entityId = change.record.id,
                        reason = result.reason.rawValue,
                        message = result.message,
                        recordedAt = now,
                    )
                }
            }
        }

        // Deletion is deferred until after the loop, so every getMarked and getPending lookup
        // above sees the outbox unchanged.
        outboxDao.deleteByIds(deletionIds)
        if (rejectionRows.isNotEmpty()) {
            database.syncRejectedChangeDao().insert(rejectionRows)
        }

        // A validation failure here throws after the writes, leaving the enclosing transaction to
        // discard them.
        SyncStoreGraphValidator(database).validate(now)
        val revision = actions.bumpStoreRevision(now)
        val lifecycleDao = database.syncPushLifecycleDao()
        // single() throws unless exactly one lifecycle row exists.
        val lifecycle = database.syncPushLifecycleDao().getAll().single()
        lifecycleDao.update(
            lifecycle.copy(
                phase = SyncPushLifecyclePhase.AWAITING_ACK.rawValue,
                lastTransitionRevision = revision,
                responseAppliedAt = now,
                updatedAt = now,
            ),
        )

        // Only conflicts of severity REQUIRES_MASTER_ACTION are reported. Echoes are copied into a
        // read-only map.
        return SyncPushResponseApplication.Applied(
            requiresMasterActionConflictIds = response.conflicts
                .filter { conflict ->
                    conflict.severity == SyncConflictSeverity.REQUIRES_MASTER_ACTION
                }
                .map { it.id },
            rejectedChangeCount = rejectionRows.size,
            echoVersions = authoritativeEchoes.toMap(),
        )
    }

    /**
     * Initializes store state first, then requires a frozen batch whose id equals batchId and a
     * lifecycle for it. Finally the outbox layout is checked against that lifecycle's phase.
     */
    internal suspend fun validatedWork(
        actions: SyncStateActions,
        batchId: UUID,
    ): ValidatedWork {
        val now = persistenceClock.now()
        val revision = actions.initializeStoreStateIfNeeded(now)
        val replica = actions.validatedReplicaState()
        val batch = actions.validatedFrozenBatch(replica)
            ?: throw SyncStateValidationException(
                SyncStateValidationException.Kind.ORPHAN_FROZEN_BATCH,
            )
        if (batch.id != batchId) {
            throw SyncStateValidationException(
                SyncStateValidationException.Kind.LIFECYCLE_BATCH_MISMATCH,
            )
        }
        val lifecycle = actions.validatedLifecycle(batch, revision)
            ?: throw SyncStateValidationException(
                SyncStateValidationException.Kind.LIFECYCLE_WITHOUT_BATCH,
            )
        actions.validateOutboxTopology(lifecycle.phase, batch)
        return ValidatedWork(batch, lifecycle)
    }

    /**
     * Each call builds a fresh SyncStateActions over the six sync DAOs of the current database.
     */
    internal fun stateActions(): SyncStateActions =
        SyncStateActions(
            database.syncReplicaStateDao(),
            database.syncFrozenPushBatchDao(),
            database.syncStoreStateDao(),
            database.syncPushLifecycleDao(),
            database.syncRejectedChangeDao(),
            database.syncOutboxDao(),
        )

    /**
     * Carries the validated frozen batch and its lifecycle snapshot from validatedWork to the
     * apply step.
     */
    internal class ValidatedWork(
        val batch: SyncFrozenPushBatchSnapshot,
        val lifecycle: SyncPushLifecycleSnapshot,
    )
}
