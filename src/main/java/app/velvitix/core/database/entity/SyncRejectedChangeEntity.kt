/*
 * Row for one rejected change, located by account, device, batch and changeIndex, with reason,
 * message and resolvedAt defaulting to null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class SyncRejectedChangeEntity(
    val id: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val batchId: UUID,
    val changeIndex: Int,
    val entityType: String,
    val entityId: UUID,
    val reason: String,
    val message: String,
    val recordedAt: Instant,
    val resolvedAt: Instant? = null,
)
