/*
 * Reads the state actions, validates the batch, then branches on its lifecycle phase: it records
 * the catch-up transition under a freshly bumped store revision, accepts the transition as already
 * done, or throws. Every path that does not throw returns a catch-up ticket built from the
 * validated batch's fields.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncStateValidationException
import java.util.UUID

/** Moves an awaiting-ACK batch into the catch-up-required phase; already settled batches are left untouched. */
internal suspend fun SyncPushResponseApplicationCoordinator.markAckTerminalGated(
    batchId: UUID,
): SyncAckSettlement.CatchUpRequired {
    // Read once so the revision bump, ackCompletedAt and updatedAt all share one timestamp.
    val observedAt = persistenceClock.now()
    val state = stateActions()
    val work = validatedWork(state, batchId)
    when (work.lifecycle.phase) {
        SyncPushLifecyclePhase.AWAITING_ACK -> {
            val revision = state.bumpStoreRevision(observedAt)
            // single() throws unless exactly one lifecycle row exists, and the copy keeps all
            // other columns while stamping the bumped revision.
            database.syncPushLifecycleDao().update(
                database.syncPushLifecycleDao().getAll().single().copy(
                    phase = SyncPushLifecyclePhase.CATCH_UP_REQUIRED.rawValue,
                    lastTransitionRevision = revision,
                    ackCompletedAt = observedAt,
                    updatedAt = observedAt,
                ),
            )
        }
        // Repeat calls do not bump the revision but still return the same ticket.
        SyncPushLifecyclePhase.CATCH_UP_REQUIRED -> Unit
        else -> throw SyncStateValidationException(SyncStateValidationException.Kind.INVALID_LIFECYCLE_PHASE)
    }
    return SyncAckSettlement.CatchUpRequired(
        SyncCatchUpTicket(work.batch.id, work.batch.accountId, work.batch.deviceId, work.batch.baseCursor),
    )
}
