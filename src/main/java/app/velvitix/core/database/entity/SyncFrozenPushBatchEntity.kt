/*
 * Holds a sync push batch with its account, device, base cursor and request body bytes. Equality,
 * hashing and text output are written by hand because a data class would compare the ByteArray by
 * reference.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class SyncFrozenPushBatchEntity(
    val id: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val baseCursor: String,
    val canonicalRequestBody: ByteArray,
    val createdAt: Instant
) {
    // Compares the request body by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is SyncFrozenPushBatchEntity &&
            id == other.id &&
            accountId == other.accountId &&
            deviceId == other.deviceId &&
            baseCursor == other.baseCursor &&
            canonicalRequestBody.contentEquals(other.canonicalRequestBody) &&
            createdAt == other.createdAt

    /**
     * Hashes only the id. Objects that are equal under equals always share an id, so they still
     * get equal hashes.
     */
    override fun hashCode(): Int = id.hashCode()

    /**
     * Prints the body's byte contents rather than the array's identity.
     */
    override fun toString(): String =
        "SyncFrozenPushBatchEntity(id=$id, accountId=$accountId, deviceId=$deviceId, baseCursor=$baseCursor, canonicalRequestBody=${canonicalRequestBody.contentToString()}, createdAt=$createdAt)"
}
