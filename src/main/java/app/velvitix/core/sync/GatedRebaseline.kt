/*
 * Runs as a suspend function object that rebuilds the store from a staged full graph. It
 * revalidates the bound topology, rejects a stage for a different account or device, captures
 * pending local records, deletes the domain graph, then writes staged and local records through
 * one applier. It then validates, replans the outbox, stores the staged final cursor in the
 * replica state and bumps the store revision last.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.execution.SyncStagedFullGraph
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier

/**
 * Replaces the local domain graph with the staged full graph, re-applies pending local records on
 * top of it, validates the result and advances the replica state.
 */
internal class GatedRebaseline(
    private val coordinator: SyncReadPublicationCoordinator,
    private val capture: SyncReadCapture,
    private val staged: SyncStagedFullGraph,
) : suspend () -> SyncReadPublication.Published {
    override suspend fun invoke(): SyncReadPublication.Published {
        val requestedAt = coordinator.persistenceClock.now()
        val stateActions = coordinator.stateActions()
        val topology = coordinator.revalidatedBoundTopology(stateActions, capture, requestedAt)
        // A stage fetched for another account or device must not replace this replica's data, so
        // the mismatch aborts before anything is deleted.
        if (
            staged.accountId != topology.replicaEntity.accountId ||
            staged.deviceId != topology.replicaEntity.deviceId
        ) {
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.BINDING_CHANGED)
        }
        // Pending local records are captured before the delete below so they can be re-applied
        // afterwards.
        val localOutboxKeys = coordinator.pendingOutboxKeys()
        val localRecords = coordinator.pendingLocalWireRecords(localOutboxKeys)
        coordinator.deleteDomainGraphChildFirst()
        val applier = SyncWireRecordPersistenceApplier(coordinator.database)
        applier.apply(staged.records)
        applier.apply(localRecords)
        coordinator.settleCatchUpIfNeeded(capture, requestedAt)
        SyncStoreGraphValidator(coordinator.database).validate(requestedAt)
        coordinator.replanPendingOutbox()
        coordinator.database.syncReplicaStateDao().update(
            topology.replicaEntity.copy(
                syncCursor = staged.finalCursor,
                cursorUpdatedAt = requestedAt,
                activePushBatchId = coordinator.activeBatchPointerAfterSettlement(capture, topology),
                updatedAt = requestedAt,
            ),
        )
        stateActions.bumpStoreRevision(requestedAt)
        // The count covers staged records only; re-applied local records are not included.
        return SyncReadPublication.Published(
            staged.finalCursor,
            staged.records.size,
            true,
        )
    }
}
