package app.velvitix.core.sync.wire

import java.util.UUID

/** Push request carrying a batch of changes against a base cursor. */
data class SyncPushRequest(
    val idempotencyKey: UUID,
    val baseCursor: String,
    val changes: List<SyncPushChange>,
)
