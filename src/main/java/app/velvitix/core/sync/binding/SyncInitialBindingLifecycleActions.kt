/*
 * Keeps at most one persisted row that tracks an initial account binding, and runs every public
 * method inside one Room transaction. All reads go through currentInTransaction, which rejects
 * extra rows or a coexisting push lifecycle row, and through snapshot, which decodes raw columns
 * and rejects unknown values or invalid states. Writes use optimistic checks: the caller passes
 * the id and lastTransitionRevision it last saw. Each write bumps the shared store revision and
 * stores that number in the row, so a caller holding an older revision gets OPERATION_SUPERSEDED.
 */
package app.velvitix.core.sync.binding

import androidx.room.withTransaction
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.entity.SyncInitialBindingLifecycleEntity
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.wire.SyncUploadPurpose
import java.time.Instant
import java.util.UUID

class SyncInitialBindingLifecycleActions(
  private val database: VelvitixDatabase,
  private val persistenceClock: PersistenceClock,
) {
  /**
   * Returns null when no binding row exists, but can still throw when the stored rows conflict or
   * cannot be decoded.
   */
  suspend fun current(): SyncInitialBindingSnapshot? = database.withTransaction {
    currentInTransaction()
  }

  suspend fun begin(
    id: UUID,
    accountId: UUID,
    deviceId: UUID,
    state: SyncInitialAuthorityState,
    capturedStoreRevision: Long?,
  ): SyncInitialBindingSnapshot = database.withTransaction {
    val now = persistenceClock.now()
    // An existing binding is refused outright, so the push lifecycle check below only matters when
    // no binding row exists yet.
    if (currentInTransaction() != null) {
      throw SyncInitialBindingException(SyncInitialBindingException.Kind.MULTIPLE_OPERATIONS)
    }
    if (database.syncPushLifecycleDao().getAll().isNotEmpty()) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.CONFLICTS_WITH_PUSH_LIFECYCLE,
      )
    }
    // A binding cannot start once a validated replica state is present.
    if (stateActions().validatedReplicaState() != null) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.CONFLICTS_WITH_READY_REPLICA,
      )
    }
    // The starting state must be valid and not terminal; the blocker column is written as null
    // here rather than taken from state.
    if (!state.isValid() || state.isTerminal) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE,
      )
    }
    // The bumped store revision becomes lastTransitionRevision, the value the next advance,
    // refreshMetadata or deleteFreelyCancellable call must pass back; capturedStoreRevision is
    // stored exactly as given, including null.
    val storeRevision = bumpStoreRevisionInitializing(stateActions(), now)
    val row = SyncInitialBindingLifecycleEntity(
      id = id,
      accountId = accountId,
      deviceId = deviceId,
      flow = state.flow?.rawValue,
      phase = state.phase.rawValue,
      blocker = null,
      capturedStoreRevision = capturedStoreRevision,
      lastTransitionRevision = storeRevision,
      createdAt = now,
      updatedAt = now,
    )
    database.syncInitialBindingLifecycleDao().insert(row)
    row.snapshot()
  }

  suspend fun advance(
    id: UUID,
    expectedLastTransitionRevision: Long,
    event: SyncInitialAuthorityEvent,
    mutate: (SyncInitialBindingLifecycleEntity) -> SyncInitialBindingLifecycleEntity = { it },
  ): SyncInitialBindingSnapshot = database.withTransaction {
    val now = persistenceClock.now()
    val current = currentInTransaction()
      ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.OPERATION_MISSING)
    // For example, if the row holds revision 7 and the caller passes 6, or a different id, nothing
    // is written and OPERATION_SUPERSEDED is thrown.
    if (
      current.id != id ||
      current.lastTransitionRevision != expectedLastTransitionRevision
    ) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.OPERATION_SUPERSEDED,
      )
    }
    // The new state comes from applying the event to the decoded state, not to the raw columns.
    val state = current.state.applying(event)
    val storeRevision = bumpStoreRevisionInitializing(stateActions(), now)
    // single() relies on currentInTransaction having already seen exactly one row. mutate runs
    // first, so any flow, phase, blocker, revision or updatedAt it sets is overwritten by copy.
    val row = mutate(database.syncInitialBindingLifecycleDao().getAll().single()).copy(
      flow = state.flow?.rawValue,
      phase = state.phase.rawValue,
      blocker = state.blocker?.rawValue,
      lastTransitionRevision = storeRevision,
      updatedAt = now,
    )
    database.syncInitialBindingLifecycleDao().update(row)
    row.snapshot()
  }

  suspend fun refreshMetadata(
    id: UUID,
    expectedLastTransitionRevision: Long,
    alignCapturedRevision: Boolean = false,
    mutate: (SyncInitialBindingLifecycleEntity) -> SyncInitialBindingLifecycleEntity,
  ): SyncInitialBindingSnapshot =
    database.withTransaction {
      // Unlike advance, no event is applied. Every change made by mutate is kept except
      // lastTransitionRevision and updatedAt.
      val now = persistenceClock.now()
      val current = currentInTransaction()
        ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.OPERATION_MISSING)
      if (
        current.id != id ||
        current.lastTransitionRevision != expectedLastTransitionRevision
      ) {
        throw SyncInitialBindingException(
          SyncInitialBindingException.Kind.OPERATION_SUPERSEDED,
        )
      }
      val storeRevision = bumpStoreRevisionInitializing(stateActions(), now)
      var row = mutate(database.syncInitialBindingLifecycleDao().getAll().single()).copy(
        lastTransitionRevision = storeRevision,
        updatedAt = now,
      )
      // When requested, capturedStoreRevision is set to the same new revision as
      // lastTransitionRevision.
      if (alignCapturedRevision) {
        row = row.copy(capturedStoreRevision = storeRevision)
      }
      database.syncInitialBindingLifecycleDao().update(row)
      // snapshot re-validates the mutated row after the update. Undecodable values throw
      // INVALID_PERSISTED_STATE, and the exception leaves withTransaction, which rolls back the
      // write.
      row.snapshot()
    }

  suspend fun deleteFreelyCancellable(
    id: UUID,
    expectedLastTransitionRevision: Long,
  ): Unit = database.withTransaction {
    val now = persistenceClock.now()
    val current = currentInTransaction()
      ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.OPERATION_MISSING)
    if (
      current.id != id ||
      current.lastTransitionRevision != expectedLastTransitionRevision
    ) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.OPERATION_SUPERSEDED,
      )
    }
    // Only states whose cancellation disposition is CANCEL_AND_DELETE_LIFECYCLE may be deleted
    // this way.
    if (
      current.state.cancellationDisposition !=
      SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE
    ) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.CANCELLATION_NOT_ALLOWED,
      )
    }
    database.syncInitialBindingLifecycleDao().deleteById(id)
    // Deleting also advances the store revision, so holders of the old revision see a change.
    bumpStoreRevisionInitializing(stateActions(), now)
  }

  suspend fun deleteTerminal(id: UUID): Unit = database.withTransaction {
    val now = persistenceClock.now()
    val current = currentInTransaction()
      ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.OPERATION_MISSING)
    // There is no revision check here: only the id must match and the state must be terminal. A
    // mismatch is reported as CANCELLATION_NOT_ALLOWED.
    if (current.id != id || !current.state.isTerminal) {
      throw SyncInitialBindingException(SyncInitialBindingException.Kind.CANCELLATION_NOT_ALLOWED)
    }
    database.syncInitialBindingLifecycleDao().deleteById(id)
    bumpStoreRevisionInitializing(stateActions(), now)
  }

  suspend fun currentStoreRevision(): Long = database.withTransaction {
    // Returns the revision reported by initialization without bumping it.
    stateActions().initializeStoreStateIfNeeded(persistenceClock.now())
  }

  private suspend fun currentInTransaction(): SyncInitialBindingSnapshot? {
    val rows = database.syncInitialBindingLifecycleDao().getAll()
    // More than one row is treated as a broken invariant rather than resolved by picking one.
    if (rows.size > 1) {
      throw SyncInitialBindingException(SyncInitialBindingException.Kind.MULTIPLE_OPERATIONS)
    }
    val row = rows.singleOrNull() ?: return null
    // A binding row must never coexist with a push lifecycle row; finding both throws.
    if (database.syncPushLifecycleDao().getAll().isNotEmpty()) {
      throw SyncInitialBindingException(
        SyncInitialBindingException.Kind.CONFLICTS_WITH_PUSH_LIFECYCLE,
      )
    }
    return row.snapshot()
  }

  private fun SyncInitialBindingLifecycleEntity.snapshot(): SyncInitialBindingSnapshot {
    // Nullable columns decode to null when empty. A present raw value that matches no known entry
    // throws INVALID_PERSISTED_STATE.
    val decodedFlow = flow?.let { raw ->
      SyncInitialAuthorityFlow.fromRawValue(raw)
        ?: invalidPersisted()
    }
    val decodedPhase = SyncInitialAuthorityPhase.fromRawValue(phase)
      ?: invalidPersisted()
    val decodedBlocker = blocker?.let { raw ->
      SyncInitialAuthorityBlocker.fromRawValue(raw)
        ?: invalidPersisted()
    }
    val decodedState = SyncInitialAuthorityState(decodedFlow, decodedPhase, decodedBlocker)
    // Each field can decode on its own while the combination is still invalid, so the assembled
    // state is checked as a whole.
    if (!decodedState.isValid()) {
      invalidPersisted()
    }
    return SyncInitialBindingSnapshot(
      id = id,
      accountId = accountId,
      deviceId = deviceId,
      state = decodedState,
      capturedStoreRevision = capturedStoreRevision,
      lastTransitionRevision = lastTransitionRevision,
      uploadSessionId = uploadSessionId,
      uploadPurpose = uploadPurpose?.let { raw ->
        SyncUploadPurpose.fromRawValue(raw)
          ?: invalidPersisted()
      },
      baseCursor = baseCursor,
      manifestData = manifestData,
      receivedPageCount = receivedPageCount,
      receivedRecordCount = receivedRecordCount,
      remoteState = remoteState,
      remoteTerminalCode = remoteTerminalCode?.let { raw ->
        SyncInitialRemoteRejection.fromRawValue(raw)
          ?: invalidPersisted()
      },
      remoteResultCursor = remoteResultCursor,
      backupCompletedAt = backupCompletedAt,
      destructiveConfirmedAt = destructiveConfirmedAt,
      networkMayHaveStartedAt = networkMayHaveStartedAt,
      ackCompletedAt = ackCompletedAt,
    )
  }

  /**
   * Returning Nothing lets this call sit on the right of an elvis operator inside the decoders.
   */
  private fun invalidPersisted(): Nothing {
    throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
  }

  // Makes sure the store state exists before bumping its revision.
  private suspend fun bumpStoreRevisionInitializing(
    actions: SyncStateActions,
    now: Instant,
  ): Long {
    actions.initializeStoreStateIfNeeded(now)
    return actions.bumpStoreRevision(now)
  }

  /**
   * Builds a fresh SyncStateActions on each call from the DAOs of the same database, so its reads
   * and writes run inside the caller's current transaction.
   */
  private fun stateActions(): SyncStateActions = SyncStateActions(
    database.syncReplicaStateDao(),
    database.syncFrozenPushBatchDao(),
    database.syncStoreStateDao(),
    database.syncPushLifecycleDao(),
    database.syncRejectedChangeDao(),
    database.syncOutboxDao(),
  )
}
