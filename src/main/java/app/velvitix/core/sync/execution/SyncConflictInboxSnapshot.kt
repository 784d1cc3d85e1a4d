/*
 * Result of one inbox load, holding server conflicts from every page in arrival order, local
 * rejections and the final page's server time.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.wire.SyncWireOpenConflict
import java.time.Instant

data class SyncConflictInboxSnapshot(
    val serverConflicts: List<SyncWireOpenConflict>,
    val localRejections: List<SyncRejectedChangeSnapshot>,
    val serverTime: Instant?,
)
