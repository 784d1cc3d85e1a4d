/*
 * Holds one page of bootstrap data: wire records grouped by entity type, plus continuation and
 * cursor values.
 */
package app.velvitix.core.sync.wire

import java.time.Instant

data class SyncBootstrapPage(
    val entities: Map<SyncEntityType, List<SyncWireRecord>>,
    val nextContinuation: String?,
    val hasMore: Boolean,
    val syncCursor: String?,
    val serverTime: Instant,
)
