/*
 * The push side of sync: it sends a raw byte body, and looks up or acknowledges a push by its
 * idempotency key, each call with a caller-supplied credential.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.wire.SyncPushResponse
import java.util.UUID

interface SyncPushTransport {
    suspend fun push(
        credential: AccountSyncCredential,
        body: ByteArray,
    ): SyncPushResponse

    suspend fun status(
        credential: AccountSyncCredential,
        idempotencyKey: UUID,
    ): SyncPushStatusResult

    suspend fun acknowledge(
        credential: AccountSyncCredential,
        idempotencyKey: UUID,
    ): SyncAckResult
}
