package app.velvitix.core.sync.wire

import java.time.Instant

/** Server reply to a push: per-change results, conflicts and the server time. */
data class SyncPushResponse(
    val results: List<SyncPushResult>,
    val conflicts: List<SyncWirePushConflict>,
    val serverTime: Instant,
) {
    /** Checks that each result matches the change at the same index of the request. */
    @Throws(SyncWireException::class)
    fun validateResultOrder(
        request: SyncPushRequest,
        path: String,
    ) {
        // Checked first so request.changes[index] below never goes out of bounds.
        if (results.size != request.changes.size) {
            throw SyncWireException(SyncWireException.Reason.INVALID_BATCH, "$path.results")
        }
        results.forEachIndexed { index, result ->
            val change = request.changes[index]
            // Only entity type and record id are compared; other result fields are not checked.
            if (result.entityType != change.entityType || result.id != change.record.id) {
                throw SyncWireException(SyncWireException.Reason.INVALID_BATCH, "$path.results[$index]")
            }
        }
    }
}
