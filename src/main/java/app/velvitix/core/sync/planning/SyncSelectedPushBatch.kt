/*
 * Holds the chosen closures, the request built from their changes, its encoded body and the
 * backend byte bound.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncPushRequest

data class SyncSelectedPushBatch(
    val closures: List<SyncTransportClosure>,
    val request: SyncPushRequest,
    val canonicalRequestBody: ByteArray,
    val backendCanonicalByteUpperBound: Long
) {
    val plannedChanges: List<SyncPlannedChange>
        get() = closures.flatMap { it.changes }

    val rawBodyByteCount: Long
        get() = canonicalRequestBody.size.toLong()

    /**
     * The body is compared by content, since a data class would compare the array by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is SyncSelectedPushBatch &&
            closures == other.closures &&
            request == other.request &&
            canonicalRequestBody.contentEquals(other.canonicalRequestBody) &&
            backendCanonicalByteUpperBound == other.backendCanonicalByteUpperBound

    /**
     * Hashes only the request, which stays consistent with equals because equal batches have equal
     * requests.
     */
    override fun hashCode(): Int = request.hashCode()
    override fun toString(): String =
        "SyncSelectedPushBatch(changeCount=${request.changes.size}, rawBodyByteCount=$rawBodyByteCount)"
}
