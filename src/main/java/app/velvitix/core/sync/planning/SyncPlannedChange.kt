/*
 * Pairs a source outbox row with the push change built from it, and exposes that row's ID and the
 * change's entity key.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncPushChange

import java.util.UUID

data class SyncPlannedChange(
    val sourceOutboxEntry: SyncOutboxEntrySnapshot,
    val change: SyncPushChange,
) {
    val outboxRowId: UUID get() = sourceOutboxEntry.rowId
    val key: SyncOutboxKey get() = SyncOutboxKey(change.entityType, change.record.id)
}
