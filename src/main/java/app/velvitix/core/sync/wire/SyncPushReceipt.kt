package app.velvitix.core.sync.wire

import java.util.UUID

/** The server's durable decision for one idempotency key. */
data class SyncPushReceipt(
    val idempotencyKey: UUID,
    val state: SyncPushReceiptState,
    val response: SyncPushResponse,
)
