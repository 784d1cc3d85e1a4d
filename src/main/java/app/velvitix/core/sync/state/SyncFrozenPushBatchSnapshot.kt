package app.velvitix.core.sync.state

import app.velvitix.core.sync.wire.SyncPushRequest
import java.time.Instant
import java.util.UUID

data class SyncFrozenPushBatchSnapshot(
    val id: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val baseCursor: String,
    val canonicalRequestBody: ByteArray,
    val createdAt: Instant,
    val request: SyncPushRequest,
) {
    /**
     * The generated equals would compare canonicalRequestBody by array reference. Comparing by
     * content lets two snapshots holding separate copies of the same bytes count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is SyncFrozenPushBatchSnapshot &&
            id == other.id &&
            accountId == other.accountId &&
            deviceId == other.deviceId &&
            baseCursor == other.baseCursor &&
            canonicalRequestBody.contentEquals(other.canonicalRequestBody) &&
            createdAt == other.createdAt &&
            request == other.request
    }

    // Equal snapshots always share an id, so the id alone is enough here.
    override fun hashCode(): Int = id.hashCode()

    // Only a summary; the request body and changes are left out.
    override fun toString(): String {
        return "SyncFrozenPushBatchSnapshot(id=$id, changeCount=${request.changes.size})"
    }
}
