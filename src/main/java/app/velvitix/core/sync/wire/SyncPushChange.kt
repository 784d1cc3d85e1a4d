/*
 * One outgoing change: a record tagged with its entity type and operation, with no sequence
 * number.
 */
package app.velvitix.core.sync.wire

data class SyncPushChange(
    val entityType: SyncEntityType,
    val op: SyncWireOp,
    val record: SyncWireRecord,
)
