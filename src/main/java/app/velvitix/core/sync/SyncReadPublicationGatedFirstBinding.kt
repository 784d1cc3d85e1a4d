/*
 * Gates publication of a staged full graph on the durable first-binding lifecycle row, then swaps
 * it into the database. The method reads the store, lifecycle and push state, checks each against
 * the values captured when publication was authorised, and checks the flow's proof timestamps.
 * Only after every check passes does it write. It clears the domain graph, applies the staged
 * records, validates, records the READY replica state, drops the lifecycle row and bumps the store
 * revision.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.core.sync.execution.SyncStagedFullGraph
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier
import app.velvitix.core.sync.state.SyncReplicaPhase
import app.velvitix.core.sync.state.SyncStateSingletons
import app.velvitix.core.database.entity.SyncReplicaStateEntity
import java.util.UUID

// Publishes the staged full graph for the first binding. Authority comes from the
// durable first-binding lifecycle row and the order of its proof timestamps; on
// success the domain graph is replaced, a READY replica state is written and the
// lifecycle row is removed.
internal class SyncReadPublicationGatedFirstBinding(
    private val coordinator: SyncReadPublicationCoordinator,
    private val lifecycleId: UUID,
    private val expectedLastTransitionRevision: Long,
    private val staged: SyncStagedFullGraph,
) {
    suspend operator fun invoke(): SyncReadPublication.Published {
        val now = coordinator.persistenceClock.now()
        val stateActions = coordinator.stateActions()
        // The store revision returned here is later required to equal
        // expectedLastTransitionRevision, alongside the lifecycle row's own revision.
        val captured = stateActions.initializeStoreStateIfNeeded(now)
        // singleOrNull makes both no lifecycle row and more than one row fail as TOPOLOGY_CHANGED.
        val life = coordinator.database.syncInitialBindingLifecycleDao().getAll().singleOrNull()
            ?: throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        // The lifecycle row must still be the authorised one, at the expected revision and phase.
        if (life.id != lifecycleId ||
            life.lastTransitionRevision != expectedLastTransitionRevision ||
            captured != expectedLastTransitionRevision ||
            life.phase != SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION.rawValue
        ) throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        // No validated replica state and no push lifecycle may exist yet.
        if (stateActions.validatedReplicaState() != null) {
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        }
        if (coordinator.database.syncPushLifecycleDao().getAll().isNotEmpty()) {
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        }
        // The staging must belong to the lifecycle it was authorised under.
        if (staged.accountId != life.accountId || staged.deviceId != life.deviceId) {
            // Uses BINDING_CHANGED rather than TOPOLOGY_CHANGED, so callers can tell an account or
            // device mismatch from a lifecycle or state mismatch.
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.BINDING_CHANGED)
        }
        // A null stored flow yields a null flow, which takes the null branch below and is not
        // authorised.
        val flow = life.flow?.let { SyncInitialAuthorityFlow.fromRawValue(it) }
        // INITIAL_UPLOAD passes two timestamps to orderedProof and USE_DEVICE passes four, each in
        // a fixed order. USE_SERVER only requires a backup completion time.
        val authorised = when (flow) {
            SyncInitialAuthorityFlow.INITIAL_UPLOAD ->
                coordinator.orderedProof(life.networkMayHaveStartedAt, life.ackCompletedAt)
            SyncInitialAuthorityFlow.USE_DEVICE ->
                coordinator.orderedProof(
                    life.backupCompletedAt,
                    life.destructiveConfirmedAt,
                    life.networkMayHaveStartedAt,
                    life.ackCompletedAt,
                )
            SyncInitialAuthorityFlow.USE_SERVER -> life.backupCompletedAt != null
            null -> false
        }
        if (!authorised) {
            throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
        }
        // The existing graph is cleared first so the staged records replace it rather than merge
        // with it.
        coordinator.deleteDomainGraphChildFirst()
        SyncWireRecordPersistenceApplier(coordinator.database).apply(staged.records)
        coordinator.database.syncOutboxDao().deleteAll()
        coordinator.database.syncRejectedChangeDao().deleteAll()
        // Validation runs after the records are written and before the replica state is inserted.
        // If it throws, no READY state is written and the lifecycle row stays.
        SyncStoreGraphValidator(coordinator.database).validate(now)
        coordinator.database.syncReplicaStateDao().insert(
            SyncReplicaStateEntity(
                id = SyncStateSingletons.REPLICA_STATE_ID,
                accountId = life.accountId,
                deviceId = life.deviceId,
                phase = SyncReplicaPhase.READY.rawValue,
                syncCursor = staged.finalCursor,
                cursorUpdatedAt = now,
                updatedAt = now,
            )
        )
        // The lifecycle row is removed only once the READY replica state exists.
        coordinator.database.syncInitialBindingLifecycleDao().deleteById(life.id)
        stateActions.bumpStoreRevision(now)
        // publishedRecordCount is the number of staged records applied, not a count read back from
        // the database.
        return SyncReadPublication.Published(
            finalCursor = staged.finalCursor,
            publishedRecordCount = staged.records.size,
            replacedDomainGraph = true,
        )
    }
}
