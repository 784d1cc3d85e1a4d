/*
 * Sealed set of results a first-binding authority run can report: nothing to do, already running,
 * recovery pending, awaiting user action with a snapshot, blocked with a blocker, or completed
 * with a final cursor.
 */
package app.velvitix.core.sync.binding

sealed interface SyncInitialAuthorityRunOutcome {
    data object NoOperation : SyncInitialAuthorityRunOutcome
    data object AlreadyRunning : SyncInitialAuthorityRunOutcome
    data object RecoveryPending : SyncInitialAuthorityRunOutcome
    data class AwaitingUserAction(
        val snapshot: SyncInitialBindingSnapshot,
    ) : SyncInitialAuthorityRunOutcome
    data class Blocked(
        val blocker: SyncInitialAuthorityBlocker,
    ) : SyncInitialAuthorityRunOutcome
    data class Completed(
        val finalCursor: String,
    ) : SyncInitialAuthorityRunOutcome
}
