/*
 * Lists the ways a foreground sync run can end: success with its push results, or one of several
 * reasons the run did not proceed.
 */
package app.velvitix.core.sync.execution

import java.util.UUID

internal sealed interface SyncForegroundResult {
    data class Succeeded(
        val pushedChanges: Boolean,
        val requiresMasterActionConflictIds: List<UUID>,
        val rejectedChangeCount: Int,
        val oversizedBatch: Boolean
    ) : SyncForegroundResult {
        /**
         * True if any conflict needs master action, any change was rejected, or the batch was
         * oversized; for example, no conflicts and zero rejections with oversizedBatch true still
         * gives true.
         */
        val attentionRequired: Boolean
            get() = requiresMasterActionConflictIds.isNotEmpty() || rejectedChangeCount > 0 || oversizedBatch
    }

    data object ReplicaNotReady : SyncForegroundResult

    data object AlreadyRunning : SyncForegroundResult

    data object StoreUnavailable : SyncForegroundResult

    data class ActionRequired(
        val action: SyncActionRequired
    ) : SyncForegroundResult
}
