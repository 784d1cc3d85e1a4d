package app.velvitix.core.sync.wire

/**
 * Structural validation of an operation + record pair.
 *
 * `UPSERT` is invalid while [SyncWireRecord.tombstoneMarker] is non-null. `TOMBSTONE` is
 * invalid on entity types that do not support tombstones or when the record carries no
 * tombstone marker.
 */
public object SyncWireOperationRules {
    /** Returns true when [op] is structurally consistent with [record]. */
    public fun isValid(op: SyncWireOp, record: SyncWireRecord): Boolean = when (op) {
        // Only the marker matters for upserts; the entity type's tombstone support is not
        // consulted.
        SyncWireOp.UPSERT -> record.tombstoneMarker == null
        // A tombstone needs both a tombstone-capable type and a set marker.
        SyncWireOp.TOMBSTONE -> record.entityType.supportsTombstone && record.tombstoneMarker != null
    }

    /** Throws [SyncWireException] with [SyncWireException.Reason.UNEXPECTED_SHAPE] when invalid. */
    public fun validate(op: SyncWireOp, record: SyncWireRecord, path: String) {
        if (!isValid(op, record)) {
            // The error path names the op field, not the record.
            throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, "$path.op")
        }
    }
}
