/*
 * Defines the closed set of inputs for the initial-authority flow: Choose carries the chosen
 * SyncInitialAuthorityFlow and Block carries a SyncInitialAuthorityBlocker, while every other
 * event is a singleton signal with no payload.
 */
package app.velvitix.core.sync.binding

/** Events which drive the initial-authority sync flow. */
sealed interface SyncInitialAuthorityEvent {
    /**
     * As a data class, two Choose events with the same flow compare equal.
     */
    data class Choose(
        val flow: app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
    ) : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object BackupSaved : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object DestructiveReplacementConfirmed :
        app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object RemoteMutationMayHaveStarted :
        app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object RemoteAcknowledged : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object RemoteTerminalObserved :
        app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object RemoteGraphVerified : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object FinalPublicationCompleted :
        app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    data object Cancel : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent
    data object RemoteCancellationAcknowledged :
        app.velvitix.core.sync.binding.SyncInitialAuthorityEvent

    /**
     * Only event that carries a blocker reason; equality compares that blocker, so Block events
     * with the same reason are equal.
     */
    data class Block(
        val blocker: app.velvitix.core.sync.binding.SyncInitialAuthorityBlocker
    ) : app.velvitix.core.sync.binding.SyncInitialAuthorityEvent
}
