/*
 * Describes the starting point of a sync read as one of four cases: blocked, catch-up of a batch
 * from a base cursor, incremental from a cursor, or initial, each reporting a store revision.
 */
package app.velvitix.core.sync

import java.util.UUID

sealed interface SyncReadCapture {
    val storeRevision: Long

    data class Blocked(val block: SyncReadBlock) : SyncReadCapture {
        /**
         * Always -1, because a blocked capture has no store revision of its own.
         */
        override val storeRevision: Long get() = -1
    }

    data class CatchUp(
        override val storeRevision: Long,
        val accountId: UUID,
        val deviceId: UUID,
        val batchId: UUID,
        val baseCursor: String,
    ) : SyncReadCapture

    data class Incremental(
        override val storeRevision: Long,
        val accountId: UUID,
        val deviceId: UUID,
        val cursor: String,
    ) : SyncReadCapture

    data class Initial(
        override val storeRevision: Long,
    ) : SyncReadCapture
}
