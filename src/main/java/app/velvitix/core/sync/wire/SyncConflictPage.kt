/*
 * Holds one page of open conflicts and a continuation for the next.
 */
package app.velvitix.core.sync.wire

import java.time.Instant

data class SyncConflictPage(
    val conflicts: List<SyncWireOpenConflict>,
    val nextContinuation: String?,
    val hasMore: Boolean,
    val serverTime: Instant,
)
