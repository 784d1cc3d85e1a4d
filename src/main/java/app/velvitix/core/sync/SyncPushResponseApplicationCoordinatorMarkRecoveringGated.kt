package app.velvitix.core.sync

import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncStateValidationException
import java.util.UUID

/** Moves a prepared batch into the recovering phase; a batch already recovering is left untouched. */
internal suspend fun SyncPushResponseApplicationCoordinator.markRecoveringGated(
    batchId: UUID,
): SyncMarkRecoveringResult.Recovering {
    // Read once so the revision bump, networkMayHaveStartedAt and updatedAt share one timestamp.
    val observedAt = persistenceClock.now()
    val state = stateActions()
    val work = validatedWork(state, batchId)
    // Only PREPARED is changed. RECOVERING returns without writing, and any other phase throws.
    when (work.lifecycle.phase) {
        SyncPushLifecyclePhase.PREPARED -> {
            val revision = state.bumpStoreRevision(observedAt)
            // single() throws unless exactly one lifecycle row exists.
            database.syncPushLifecycleDao().update(
                database.syncPushLifecycleDao().getAll().single().copy(
                    phase = SyncPushLifecyclePhase.RECOVERING.rawValue,
                    lastTransitionRevision = revision,
                    networkMayHaveStartedAt = observedAt,
                    updatedAt = observedAt,
                ),
            )
        }
        SyncPushLifecyclePhase.RECOVERING -> Unit
        else -> throw SyncStateValidationException(SyncStateValidationException.Kind.INVALID_LIFECYCLE_PHASE)
    }
    return SyncMarkRecoveringResult.Recovering(batchId)
}
