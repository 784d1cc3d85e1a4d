/*
 * Pairs a pulled record with its sequence number, entity type and operation.
 */
package app.velvitix.core.sync.wire

data class SyncPullChange(
    val seq: Long,
    val entityType: SyncEntityType,
    val op: SyncWireOp,
    val record: SyncWireRecord,
)
