/*
 * Thrown by SyncInitialAuthorityState.applying, carrying the phase the rejected event came from.
 */
package app.velvitix.core.sync.binding

class SyncInitialAuthorityTransitionException(
    val fromPhase: SyncInitialAuthorityPhase,
) : Exception(
    "Illegal first-binding transition from $fromPhase",
)
