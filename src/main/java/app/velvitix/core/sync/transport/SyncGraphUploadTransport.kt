/*
 * Suspending calls for a graph upload session: create takes a request, and the other five name the
 * session by sessionId. Each call carries the account credential, and all but acknowledge return
 * SyncUploadStatus.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncUploadCreateRequest
import app.velvitix.core.sync.wire.SyncUploadStatus
import java.util.UUID

public interface SyncGraphUploadTransport {
    public suspend fun create(
        credential: AccountSyncCredential,
        request: SyncUploadCreateRequest,
    ): SyncUploadStatus

    public suspend fun status(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus

    /**
     * Sends one page's body as raw bytes under pageIndex, returning a SyncUploadStatus like the
     * other calls.
     */
    public suspend fun uploadPage(
        credential: AccountSyncCredential,
        sessionId: UUID,
        pageIndex: Int,
        body: ByteArray,
    ): SyncUploadStatus

    public suspend fun finalize(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus

    public suspend fun cancel(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadStatus

    public suspend fun acknowledge(
        credential: AccountSyncCredential,
        sessionId: UUID,
    ): SyncUploadAckResult
}
