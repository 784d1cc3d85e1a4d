/*
 * Sync state for an account and device: phase, cursor string with its update time, and an optional
 * active push batch id.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class SyncReplicaStateEntity(
    val id: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val phase: String,
    val syncCursor: String,
    val cursorUpdatedAt: Instant,
    val activePushBatchId: UUID? = null,
    val updatedAt: Instant,
)
