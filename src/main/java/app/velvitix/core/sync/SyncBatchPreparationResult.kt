/*
 * Closed set of outcomes for preparing a push batch; since it is sealed, a when expression over it
 * must handle all six cases.
 */
package app.velvitix.core.sync

import app.velvitix.core.sync.planning.SyncPushBatchSelectionException
import app.velvitix.core.sync.state.SyncFrozenPushBatchSnapshot
import app.velvitix.core.sync.state.SyncPushLifecyclePhase

sealed interface SyncBatchPreparationResult {
    data class Frozen(
        val batch: SyncFrozenPushBatchSnapshot,
    ) : SyncBatchPreparationResult

    data class Existing(
        val batch: SyncFrozenPushBatchSnapshot,
    ) : SyncBatchPreparationResult

    /**
     * Unlike Frozen and Existing, this case carries the lifecycle phase alongside the snapshot.
     */
    data class Resumable(
        val batch: SyncFrozenPushBatchSnapshot,
        val phase: SyncPushLifecyclePhase,
    ) : SyncBatchPreparationResult

    /**
     * Returns the selection exception as a value instead of throwing it.
     */
    data class Oversized(
        val error: SyncPushBatchSelectionException.OversizedClosure,
    ) : SyncBatchPreparationResult

    data class Blocked(
        val block: SyncBatchPreparationBlock,
    ) : SyncBatchPreparationResult

    data object NoPendingChanges : SyncBatchPreparationResult
}
