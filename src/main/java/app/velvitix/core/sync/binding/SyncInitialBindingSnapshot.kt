/*
 * Holds one captured view of an account and device's initial sync binding: its authority state,
 * upload session and purpose, received page and record counts, the remote outcome and milestone
 * timestamps, with most progress fields left null until reached.
 */
package app.velvitix.core.sync.binding

import app.velvitix.core.sync.wire.SyncUploadPurpose
import java.time.Instant
import java.util.UUID

data class SyncInitialBindingSnapshot(
    val id: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val state: SyncInitialAuthorityState,
    val capturedStoreRevision: Long?,
    val lastTransitionRevision: Long,
    val uploadSessionId: UUID?,
    val uploadPurpose: SyncUploadPurpose?,
    val baseCursor: String?,
    val manifestData: ByteArray?,
    val receivedPageCount: Int,
    val receivedRecordCount: Int,
    val remoteState: String?,
    val remoteTerminalCode: SyncInitialRemoteRejection?,
    val remoteResultCursor: String?,
    val backupCompletedAt: Instant?,
    val destructiveConfirmedAt: Instant?,
    val networkMayHaveStartedAt: Instant?,
    val ackCompletedAt: Instant?
) {
    /**
     * Equality rests only on id, lastTransitionRevision and state, so snapshots that differ in
     * counts, cursors or manifestData still compare equal; hashCode uses id alone, which stays
     * consistent because equal snapshots always share an id.
     */
    override fun equals(other: Any?): Boolean =
        other is SyncInitialBindingSnapshot &&
            id == other.id &&
            lastTransitionRevision == other.lastTransitionRevision &&
            state == other.state

    override fun hashCode(): Int = id.hashCode()
}
