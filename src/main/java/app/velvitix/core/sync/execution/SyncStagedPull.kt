/*
 * Holds a pull's start and end cursors with at most one change per outbox key. Only
 * module-internal code can create it, through sealed, and SyncStagedFullGraph.completing consumes
 * it.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.wire.SyncPullChange

/** Pull coalesced to the latest change per planning identity. */
class SyncStagedPull private constructor(
    val baseCursor: String,
    val finalCursor: String,
    val latestChangesByKey: Map<SyncOutboxKey, SyncPullChange>,
) {
    companion object {

        internal fun sealed(
            baseCursor: String,
            finalCursor: String,
            latestChangesByKey: Map<SyncOutboxKey, SyncPullChange>,
        ): SyncStagedPull = SyncStagedPull(baseCursor, finalCursor, latestChangesByKey)
    }
}
