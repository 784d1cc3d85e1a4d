/*
 * Publishes an initial read's staged full graph into the local store inside one Room transaction,
 * only if the captured store revision, the absence of replica and lifecycle rows, and the
 * account/device binding all still hold. When local domain data already exists, no records are
 * written and a choice outcome is returned. Otherwise records are applied, pending local changes
 * cleared, the graph validated, a READY replica state stored and the revision bumped.
 */
package app.velvitix.core.sync

import androidx.room.withTransaction
import app.velvitix.core.database.entity.SyncReplicaStateEntity
import app.velvitix.core.sync.execution.SyncStagedFullGraph
import app.velvitix.core.sync.mapping.SyncWireRecordPersistenceApplier
import app.velvitix.core.sync.state.SyncReplicaPhase
import app.velvitix.core.sync.state.SyncStateSingletons
import java.util.UUID

internal suspend fun SyncReadPublicationCoordinator.publishGatedBlock(
    capture: SyncReadCapture.Initial,
    staged: SyncStagedFullGraph,
    accountId: UUID,
    deviceId: UUID
): SyncReadPublication = database.withTransaction {
    // One timestamp is shared by initialization, validation, replica state and revision bump.
    val now = persistenceClock.now()
    val actions = stateActions()
    val currentRevision = actions.initializeStoreStateIfNeeded(now)
    // Throwing inside withTransaction rolls back everything, including any state initialization
    // above.
    if (currentRevision != capture.storeRevision) {
        throw SyncReadPublicationException(SyncReadPublicationException.Kind.REVISION_RACE)
    }
    // An initial publication is only valid while no replica state or lifecycle rows exist yet.
    if (actions.validatedReplicaState() != null ||
        database.syncPushLifecycleDao().getAll().isNotEmpty() ||
        database.syncInitialBindingLifecycleDao().getAll().isNotEmpty()
    ) {
        throw SyncReadPublicationException(SyncReadPublicationException.Kind.TOPOLOGY_CHANGED)
    }
    if (staged.accountId != accountId || staged.deviceId != deviceId) {
        throw SyncReadPublicationException(SyncReadPublicationException.Kind.BINDING_CHANGED)
    }
    // Returning here commits without applying records; an empty staged graph yields
    // InitialUploadRequired.
    if (!localGraphIsEmpty()) {
        return@withTransaction if (staged.isEmpty) {
            SyncReadPublication.InitialUploadRequired
        } else {
            SyncReadPublication.GraphChoiceRequired
        }
    }
    SyncWireRecordPersistenceApplier(database).apply(staged.records)
    database.syncOutboxDao().deleteAll()
    database.syncRejectedChangeDao().deleteAll()
    // Validation precedes the replica insert, so failure rolls back the applied records.
    SyncStoreGraphValidator(database).validate(now)
    database.syncReplicaStateDao().insert(
        SyncReplicaStateEntity(
            id = SyncStateSingletons.REPLICA_STATE_ID,
            accountId = accountId,
            deviceId = deviceId,
            phase = SyncReplicaPhase.READY.rawValue,
            syncCursor = staged.finalCursor,
            cursorUpdatedAt = now,
            updatedAt = now
        )
    )
    // The new revision makes captures taken before this publication fail the check above.
    actions.bumpStoreRevision(now)
    SyncReadPublication.Published(
        finalCursor = staged.finalCursor,
        publishedRecordCount = staged.records.size,
        replacedDomainGraph = false
    )
}
