package app.velvitix.core.sync.state

/**
 * Signals that a sync state validation failed. Exposes only [kind]; never add row data, wire
 * fields, JSON text or an exception cause.
 */
class SyncStateValidationException(val kind: Kind) : Exception(
    "Sync state validation failed: $kind"
) {
    /**
     * Kind is the whole payload. The message interpolates only the constant's name, so each new
     * constant must name a category of failure and must never carry per-row or per-request data.
     */
    enum class Kind {
        MULTIPLE_REPLICA_STATES,
        INVALID_REPLICA_IDENTITY,
        INVALID_REPLICA_PHASE,
        INVALID_CURSOR,
        MULTIPLE_FROZEN_BATCHES,
        ORPHAN_FROZEN_BATCH,
        DANGLING_ACTIVE_BATCH_POINTER,
        BATCH_BINDING_MISMATCH,
        BATCH_CURSOR_MISMATCH,
        INVALID_FROZEN_REQUEST,
        MULTIPLE_LIFECYCLES,
        LIFECYCLE_WITHOUT_BATCH,
        LIFECYCLE_BATCH_MISMATCH,
        INVALID_LIFECYCLE_PHASE,
        INVALID_LIFECYCLE_TIMESTAMPS,
        INVALID_LIFECYCLE_REVISIONS,
        MULTIPLE_STORE_STATES,
        INVALID_STORE_STATE,
        REVISION_OVERFLOW,
        FOREIGN_OUTBOX_MARKER,
        DUPLICATE_OUTBOX_MARKER,
        DUPLICATE_PENDING_ROW,
        MARKER_OUTSIDE_REQUEST,
        MISSING_MARKED_ROW,
        UNEXPECTED_PENDING_ROW,
        UNEXPECTED_OUTBOX_MARKER,
        ABANDON_NOT_ALLOWED,
    }
}
