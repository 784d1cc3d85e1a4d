/*
 * Immutable record of one rejected change: raw entity type text, entity id, nullable reason,
 * message and recording time.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.wire.SyncPushRejectionReason
import java.time.Instant
import java.util.UUID

data class SyncRejectedChangeSnapshot(
    val id: UUID,
    val entityTypeRawValue: String,
    val entityId: UUID,
    val reason: SyncPushRejectionReason?,
    val message: String,
    val recordedAt: Instant,
)
