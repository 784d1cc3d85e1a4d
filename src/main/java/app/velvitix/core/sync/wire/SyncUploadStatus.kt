/*
 * Models the state of an upload session as a sealed type: one open state with page and record
 * counters and an expiry, and four terminal states, each stamped with terminalAt. Every state
 * exposes sessionId and purpose, so callers can read them before an exhaustive `when`.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.util.UUID

sealed interface SyncUploadStatus {
    val sessionId: UUID
    val purpose: SyncUploadPurpose

    /**
     * The only non-terminal state, and the only one with expiresAt and nextPageIndex.
     */
    data class Open(
        override val sessionId: UUID,
        override val purpose: SyncUploadPurpose,
        val pageCount: Int,
        val recordCount: Int,
        val receivedPageCount: Int,
        val receivedRecordCount: Int,
        val nextPageIndex: Int,
        val createdAt: Instant,
        val expiresAt: Instant,
    ) : SyncUploadStatus

    data class Completed(
        override val sessionId: UUID,
        override val purpose: SyncUploadPurpose,
        val result: SyncUploadResult,
        val terminalAt: Instant,
    ) : SyncUploadStatus

    data class Expired(
        override val sessionId: UUID,
        override val purpose: SyncUploadPurpose,
        val terminalAt: Instant,
    ) : SyncUploadStatus

    data class Cancelled(
        override val sessionId: UUID,
        override val purpose: SyncUploadPurpose,
        val terminalAt: Instant,
    ) : SyncUploadStatus

    data class Rejected(
        override val sessionId: UUID,
        override val purpose: SyncUploadPurpose,
        val errorCode: SyncUploadRejectionCode,
        val terminalAt: Instant,
    ) : SyncUploadStatus
}
