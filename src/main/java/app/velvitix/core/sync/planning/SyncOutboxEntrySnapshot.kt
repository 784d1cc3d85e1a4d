/*
 * Holds one outbox row's fields, with entity type and operation kept as raw strings.
 */
package app.velvitix.core.sync.planning

import java.time.Instant
import java.util.UUID

data class SyncOutboxEntrySnapshot(
    val rowId: UUID,
    val entityTypeRawValue: String,
    val entityId: UUID,
    val opRawValue: String,
    val enqueuedAt: Instant,
    val inFlightBatchId: UUID?,
)
