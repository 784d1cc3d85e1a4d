/*
 * The possible results of a sync read: a publication with its final cursor and counts, states that
 * require a different action, a block, or a run already in progress.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.SyncReadBlock

sealed interface SyncReadOutcome {
    data class Published(
        val finalCursor: String,
        val publishedRecordCount: Int,
        val replacedDomainGraph: Boolean,
        val completedCatchUp: Boolean,
    ) : SyncReadOutcome

    data object GraphChoiceRequired : SyncReadOutcome

    data object InitialUploadRequired : SyncReadOutcome

    data object EpochReplacementRequired : SyncReadOutcome

    data class Blocked(val block: SyncReadBlock) : SyncReadOutcome

    data object AlreadyRunning : SyncReadOutcome
}
