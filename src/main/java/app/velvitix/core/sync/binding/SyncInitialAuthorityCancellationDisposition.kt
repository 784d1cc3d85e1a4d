package app.velvitix.core.sync.binding

/** Outcome of cancelling the initial-authority sync flow. */
enum class SyncInitialAuthorityCancellationDisposition {
    /**
     * Unlike the sibling enums, these constants have no rawValue, so only their names identify
     * them.
     */
    CANCEL_AND_DELETE_LIFECYCLE,
    KEEP_LIFECYCLE_FOR_RECOVERY,
    ALREADY_TERMINAL
}
