/*
 * Records an account and device's replica phase, sync cursor with its update time, and an optional
 * active push batch id.
 */
package app.velvitix.core.sync.state

import java.time.Instant
import java.util.UUID

data class SyncReplicaStateSnapshot(
    val accountId: UUID,
    val deviceId: UUID,
    val phase: SyncReplicaPhase,
    val syncCursor: String,
    val cursorUpdatedAt: Instant,
    val activePushBatchId: UUID?,
    val updatedAt: Instant,
)
