/*
 * One queued sync change for an entity, with its operation and queue time; inFlightBatchId
 * defaults to null.
 */
package app.velvitix.core.data.transaction

import java.time.Instant
import java.util.UUID

data class SyncOutboxEntry(
    val id: UUID,
    val entityType: SyncOutboxEntityType,
    val entityId: UUID,
    val op: SyncOutboxOp,
    val enqueuedAt: Instant,
    val inFlightBatchId: UUID? = null,
)
