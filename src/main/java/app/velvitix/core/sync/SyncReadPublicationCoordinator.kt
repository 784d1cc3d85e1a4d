/*
 * Decides, inside one Room transaction, which read mode sync may use: blocked, initial,
 * incremental or catch-up. It bases this on the initial binding lifecycle rows, the replica state,
 * the frozen push batch and the push lifecycle, and then publishes pulled server data through the
 * store write gate. A caller takes a capture first and hands it back to a publish call. Each
 * publish call re-reads the state in its own transaction and throws SyncReadPublicationException
 * when the replica, binding, cursor or batch no longer matches, so the transaction rolls back.
 * Completed publications that report Published fire the appointment change signal, and a rejected
 * gate write becomes StoreUnavailable.
 */
package app.velvitix.core.sync

import androidx.room.withTransaction

import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.StoreWriteGateResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.SyncReplicaStateEntity
import app.velvitix.core.sync.execution.SyncStagedFullGraph
import app.velvitix.core.sync.execution.SyncStagedPull
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier
import app.velvitix.core.sync.planning.SyncOutboxEntrySnapshot
import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.planning.SyncPlanningSnapshotLoader
import app.velvitix.core.sync.planning.SyncValidationUnitPlanner
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncReplicaPhase
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncWireRecord

import java.time.Instant
import java.util.UUID

/**
 * Captures the current sync read mode and publishes pulled server state into
 * the local store through the store write gate and a Room transaction.
 */
internal class SyncReadPublicationCoordinator(
    internal val database: VelvitixDatabase,
    private val storeWriteGate: VelvitixStoreWriteGate,
    internal val persistenceClock: PersistenceClock,
    private val appointmentChangeSignal: AppointmentChangeSignal,
) {
    /**
     * Runs every check in one transaction so they all see the same snapshot. The order matters:
     * binding rows block first, then a missing replica means Initial, then the phase, then the
     * lifecycle.
     */
    suspend fun capture(): SyncReadCapture = database.withTransaction {
        val actions = stateActions()
        // Reads the revision without initializing store state, unlike revalidatedBoundTopology, so
        // a capture never writes.
        val revision = actions.currentStoreRevisionReadOnly()
        // Any row in the initial binding lifecycle table blocks reads, whatever the replica looks
        // like.
        if (database.syncInitialBindingLifecycleDao().getAll().isNotEmpty()) {
            return@withTransaction SyncReadCapture.Blocked(
                SyncReadBlock.INITIAL_BINDING_IN_PROGRESS,
            )
        }
        // With no validated replica there is no cursor yet, so the caller must do a full initial
        // read that carries only the revision.
        val replica = actions.validatedReplicaState()
            ?: return@withTransaction SyncReadCapture.Initial(revision)
        if (replica.phase != SyncReplicaPhase.READY) {
            return@withTransaction SyncReadCapture.Blocked(SyncReadBlock.REPLACE_REQUIRED)
        }
        val frozen = actions.validatedFrozenBatch(replica)
        // No validated lifecycle means no push is outstanding, so reading resumes from the
        // replica's own cursor.
        val lifecycle = actions.validatedLifecycle(frozen, revision)
            ?: return@withTransaction SyncReadCapture.Incremental(
                storeRevision = revision,
                accountId = replica.accountId,
                deviceId = replica.deviceId,
                cursor = replica.syncCursor,
            )
        // A lifecycle in any phase other than CATCH_UP_REQUIRED means a push must finish before
        // reading.
        if (lifecycle.phase != SyncPushLifecyclePhase.CATCH_UP_REQUIRED) {
            return@withTransaction SyncReadCapture.Blocked(SyncReadBlock.PUSH_REQUIRED)
        }
        // checkNotNull throws IllegalStateException if a lifecycle was validated without a frozen
        // batch.
        SyncReadCapture.CatchUp(
            storeRevision = revision,
            accountId = replica.accountId,
            deviceId = replica.deviceId,
            batchId = lifecycle.id,
            baseCursor = checkNotNull(frozen).baseCursor,
        )
    }

    /**
     * The gated work itself is done by publishGatedBlock, and its result goes through settle like
     * every other publish.
     */
    suspend fun publishInitial(
        initial: SyncReadCapture.Initial,
        accountId: UUID,
        deviceId: UUID,
        staged: SyncStagedFullGraph,
    ): SyncReadPublication = storeWriteGate.runWrite {
        publishGatedBlock(initial, staged, accountId, deviceId)
    }.settle()

    suspend fun publishDelta(
        capture: SyncReadCapture,
        pull: SyncStagedPull,
        echoVersions: Map<SyncOutboxKey, SyncEchoVersion> = emptyMap(),
    ): SyncReadPublication = storeWriteGate.runWrite {
        // Everything below shares one transaction, so any exception thrown here discards the
        // applied records, the cursor move and the settlement together.
        database.withTransaction {
            val actions = stateActions()
            val now = persistenceClock.now()
            // Throws unless the capture is Incremental or CatchUp and still matches the stored
            // replica and lifecycle.
            val work = revalidatedBoundTopology(actions, capture, now)
            val pendingKeys = pendingOutboxKeys()

            // Checks every pulled key before any record is applied, so a single conflicting key
            // rejects the whole delta.
            pull.latestChangesByKey.forEach { (key, pulled) ->
                // A pulled row may only meet a pending local change when it echoes that change.
                if (key in pendingKeys && !isOwnEcho(key, pulled.record, echoVersions)) {
                    // Throwing here aborts the Room transaction before anything is written, so no
                    // pulled row lands over a pending local change.
                    throw SyncReadPublicationException(
                        SyncReadPublicationException.Kind.TOPOLOGY_CHANGED,
                    )
                }
            }
            // An own echo is older than the pending edit that follows it, so the local row stays.
            SyncWireRecordPersistenceApplier(database).apply(
                pull.latestChangesByKey.filterKeys { it !in pendingKeys }.values.map { it.record },
            )
            // Settles before the replica update so the lifecycle and frozen batch are removed in
            // the same commit that clears the batch pointer.
            settleCatchUpIfNeeded(capture, now)
            // A delta keeps the replica's account and device; only the cursor moves, and a
            // settled catch-up drops the batch pointer.
            database.syncReplicaStateDao().update(
                work.replicaEntity.copy(
                    syncCursor = pull.finalCursor,
                    cursorUpdatedAt = now,
                    activePushBatchId = activeBatchPointerAfterSettlement(capture, work),
                    updatedAt = now,
                ),
            )
            // Runs after the pulled rows are applied, so the planner loads the updated local
            // graph.
            replanPendingOutbox()
            // Bumps the store revision so a capture taken before this commit no longer describes
            // the store.
            actions.bumpStoreRevision(now)
            // The count is every pulled key, including own echoes that were skipped. For example,
            // 5 pulled keys with 2 pending own echoes write 3 rows but report 5.
            SyncReadPublication.Published(pull.finalCursor, pull.latestChangesByKey.size, false)
        }
    }.settle()

    suspend fun publishRebaseline(
        capture: SyncReadCapture,
        staged: SyncStagedFullGraph,
    ): SyncReadPublication = storeWriteGate.runWrite {
        // The `this` here is the coordinator, because Room's transaction block has no receiver;
        // GatedRebaseline works through this instance.
        database.withTransaction { GatedRebaseline(this, capture, staged)() }
    }.settle()

    suspend fun publishFirstBinding(
        lifecycleId: UUID,
        expectedLastTransitionRevision: Long,
        staged: SyncStagedFullGraph,
    ): SyncReadPublication = storeWriteGate.runWrite {
        database.withTransaction {
            // The lifecycle id and expected transition revision go to the first-binding helper,
            // which runs in this same transaction.
            SyncReadPublicationGatedFirstBinding(this, lifecycleId, expectedLastTransitionRevision, staged)()
        }
    }.settle()

    private fun isOwnEcho(
        key: SyncOutboxKey,
        record: SyncWireRecord,
        echoVersions: Map<SyncOutboxKey, SyncEchoVersion>,
    ): Boolean {
        // A key missing from echoVersions is never an echo, so any pending key without an accepted
        // version makes publishDelta abort.
        val accepted = echoVersions[key] ?: return false
        // Both timestamps must match exactly, with the record's tombstoneMarker compared against
        // the accepted deletedAt. If only updatedAt matches, the row is not an echo.
        return accepted.updatedAt == record.updatedAt &&
            accepted.deletedAt == record.tombstoneMarker
    }

    /** True when every proof is present and they are in non-decreasing order. */
    internal fun orderedProof(vararg values: Instant?): Boolean {
        val present = values.filterNotNull()
        // A single null fails the proof. For example, (t1, null) gives false.
        if (present.size != values.size) return false
        // Equal neighbours pass, so (t1, t1, t2) gives true. With no arguments both sizes are 0
        // and all of an empty list is true.
        return present.zipWithNext().all { (left, right) -> !left.isAfter(right) }
    }

    private fun StoreWriteGateResult<out SyncReadPublication>.settle(): SyncReadPublication =
        when (this) {
            is StoreWriteGateResult.Completed -> {
                val value = this.value
                if (value is SyncReadPublication.Published) {
                    // Fires only after the gate completes, which is after the transaction has
                    // committed, and only for Published results.
                    appointmentChangeSignal.publish()
                }
                value
            }
            StoreWriteGateResult.Rejected -> SyncReadPublication.StoreUnavailable
        }

    /** Re-checks inside the write transaction that the replica still matches the capture. */
    internal suspend fun revalidatedBoundTopology(
        actions: SyncStateActions,
        capture: SyncReadCapture,
        now: Instant,
    ): BoundTopology {
        // Unlike capture, this may create the store state row, because it runs inside a write.
        val revision = actions.initializeStoreStateIfNeeded(now)
        val replica = actions.validatedReplicaState()
            ?: throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        if (replica.phase != SyncReplicaPhase.READY) {
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        }
        val frozen = actions.validatedFrozenBatch(replica)
        val lifecycle = actions.validatedLifecycle(frozen, revision)
        // Initial and Blocked captures fall into the else branch and always throw
        // TOPOLOGY_CHANGED.
        when (capture) {
            is SyncReadCapture.Incremental -> {
                // The binding is checked before the lifecycle and the cursor, so an account or
                // device switch reports BINDING_CHANGED even when the cursor also moved.
                if (replica.accountId != capture.accountId || replica.deviceId != capture.deviceId) {
                    throw SyncReadPublicationException(SyncReadPublicationException.Kind.BINDING_CHANGED)
                }
                if (lifecycle != null) {
                    throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
                }
                // A cursor that moved since the capture means another delta already landed, and
                // applying this pull would skip or repeat changes.
                if (replica.syncCursor != capture.cursor) {
                    throw SyncReadPublicationException(SyncReadPublicationException.Kind.CURSOR_CHANGED)
                }
            }
            is SyncReadCapture.CatchUp -> {
                if (replica.accountId != capture.accountId || replica.deviceId != capture.deviceId) {
                    throw SyncReadPublicationException(SyncReadPublicationException.Kind.BINDING_CHANGED)
                }
                // A catch-up has no cursor check. It only needs the same batch to still be waiting
                // in CATCH_UP_REQUIRED.
                if (
                    lifecycle == null ||
                    lifecycle.phase != SyncPushLifecyclePhase.CATCH_UP_REQUIRED ||
                    lifecycle.id != capture.batchId
                ) {
                    throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
                }
            }
            else -> throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        }
        // Re-reads the raw entity so the caller can copy it. single() throws unless the table
        // holds exactly one row.
        return BoundTopology(database.syncReplicaStateDao().getAll().single())
    }

    /** A settled catch-up drops both its push lifecycle and its frozen batch. */
    internal suspend fun settleCatchUpIfNeeded(
        capture: SyncReadCapture,
        now: Instant,
    ) {
        // Captures that are not catch-ups return without touching anything.
        val catchUp = capture as? SyncReadCapture.CatchUp ?: return
        val lifecycleDao = database.syncPushLifecycleDao()
        // The lifecycle and the frozen batch are deleted by the same id, the batch id taken from
        // the capture.
        lifecycleDao.deleteById(catchUp.batchId)
        database.syncFrozenPushBatchDao().deleteById(catchUp.batchId)
    }

    internal fun activeBatchPointerAfterSettlement(
        capture: SyncReadCapture,
        work: BoundTopology,
    ): UUID? {
        // Any other capture keeps whatever pointer the replica row already holds.
        if (capture is SyncReadCapture.CatchUp) return null
        return work.replicaEntity.activePushBatchId
    }

    /**
     * Rows already in a flight batch are not pending. Rows whose entityType fromRawValue does not
     * recognise are dropped, so they never block a pulled row.
     */
    internal suspend fun pendingOutboxKeys(): Set<SyncOutboxKey> =
        database.syncOutboxDao().getAll()
            .filter { it.inFlightBatchId == null }
            .mapNotNull { row ->
                SyncEntityType.fromRawValue(row.entityType)
                    ?.let { SyncOutboxKey(it, row.entityId) }
            }.toSet()

    internal suspend fun pendingLocalWireRecords(
        pendingKeys: Set<SyncOutboxKey>,
    ): List<SyncWireRecord> {
        // Returns early so an empty key set never loads the local graph.
        if (pendingKeys.isEmpty()) return emptyList()
        val graph = SyncPlanningSnapshotLoader.loadGraph(database.backupExportDao())
        // Keys for which the graph has no record are dropped, so the list can be shorter than the
        // key set.
        return pendingKeys.mapNotNull { graph.record(it) }
    }

    internal suspend fun replanPendingOutbox() {
        // Only rows not yet in a flight batch are replanned. With none left, the graph is not
        // loaded.
        val rows = database.syncOutboxDao().getAll().filter { it.inFlightBatchId == null }
        if (rows.isEmpty()) return
        SyncValidationUnitPlanner.makePlan(
            rows.map { row ->
                SyncOutboxEntrySnapshot(
                    row.id,
                    row.entityType,
                    row.entityId,
                    row.op,
                    row.enqueuedAt,
                    null,
                )
            },
            SyncPlanningSnapshotLoader.loadGraph(database.backupExportDao()),
        )
    }

    /**
     * True only when all fourteen tables are empty. The && chain stops at the first non-empty
     * table.
     */
    internal suspend fun localGraphIsEmpty(): Boolean {
        val backup = database.backupExportDao()
        return backup.getClients().isEmpty() && backup.getServices().isEmpty() &&
            backup.getWorkSchedules().isEmpty() && backup.getWorkScheduleVersions().isEmpty() &&
            backup.getWorkScheduleIntervals().isEmpty() &&
            backup.getScheduleDayOverrides().isEmpty() &&
            backup.getScheduleDayOverrideIntervals().isEmpty() &&
            backup.getCalendarBlocks().isEmpty() &&
            backup.getClientPackages().isEmpty() && backup.getAppointments().isEmpty() &&
            backup.getAppointmentServiceLines().isEmpty() &&
            backup.getPackageUsages().isEmpty() &&
            backup.getClientLedgerEntries().isEmpty() && backup.getExpenses().isEmpty()
    }

    /**
     * Deletes in a fixed order: override intervals before overrides, schedule intervals and
     * versions before schedules, and service lines, package usages and ledger entries before
     * appointments. Packages and expenses go before services, and clients are deleted last.
     */
    internal suspend fun deleteDomainGraphChildFirst() {
        val restore = database.backupRestoreDao()
        restore.deleteScheduleDayOverrideIntervals(); restore.deleteScheduleDayOverrides()
        restore.deleteWorkScheduleIntervals(); restore.deleteWorkScheduleVersions()
        restore.deleteWorkSchedules(); restore.deleteCalendarBlocks()
        restore.deleteAppointmentServiceLines(); restore.deletePackageUsages()
        restore.deleteClientLedgerEntries(); restore.deleteAppointments()
        restore.deleteClientPackages(); restore.deleteExpenses()
        restore.deleteServices(); restore.deleteClients()
    }

    /**
     * Builds a fresh SyncStateActions on every call over the six sync DAOs. Callers create one per
     * transaction and reuse it inside that transaction.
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
     * Holds the replica row read inside the write transaction, which publishDelta copies when it
     * moves the cursor.
     */
    internal class BoundTopology(val replicaEntity: SyncReplicaStateEntity)
}
