/*
 * One page of pulled changes, with a continuation token, a more-pages flag, a cursor and the
 * server time.
 */
package app.velvitix.core.sync.wire

import java.time.Instant

data class SyncPullPage(
    val changes: List<SyncPullChange>,
    val nextContinuation: String?,
    val hasMore: Boolean,
    val syncCursor: String?,
    val serverTime: Instant,
)
