/*
 * Failure carrying a single Kind that names the reason; the message embeds that kind's name for
 * logs.
 */
package app.velvitix.core.sync.binding

class SyncInitialBindingException(
    val kind: Kind,
) : Exception("Sync initial binding failed: $kind") {
    enum class Kind {
        MULTIPLE_OPERATIONS,
        INVALID_PERSISTED_STATE,
        CONFLICTS_WITH_PUSH_LIFECYCLE,
        CONFLICTS_WITH_READY_REPLICA,
        OPERATION_SUPERSEDED,
        CANCELLATION_NOT_ALLOWED,
        OPERATION_MISSING,
    }
}
