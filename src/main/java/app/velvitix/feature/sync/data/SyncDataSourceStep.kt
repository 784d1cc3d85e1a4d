/*
 * States of the initial data-source decision, returned by the gateway calls; only Awaiting and
 * Blocked carry data, and all others are singletons.
 */
package app.velvitix.feature.sync.data

import app.velvitix.core.sync.binding.SyncInitialAuthorityBlocker
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase

sealed interface SyncDataSourceStep {
    data object NotRequired : SyncDataSourceStep

    data object AwaitingChoice : SyncDataSourceStep

    /**
     * flow may be null; the two flags tell whether the required backup is the server's and whether
     * the operation is freely cancellable.
     */
    data class Awaiting(
        val phase: SyncInitialAuthorityPhase,
        val flow: SyncInitialAuthorityFlow?,
        val requiredBackupIsServer: Boolean,
        val freelyCancellable: Boolean,
    ) : SyncDataSourceStep

    data object InitialUploadReady : SyncDataSourceStep

    data object ReplaceRequired : SyncDataSourceStep

    data object Cancelled : SyncDataSourceStep

    data object RecoveryPending : SyncDataSourceStep

    data object SessionUnavailable : SyncDataSourceStep

    data object AlreadyRunning : SyncDataSourceStep

    data object Synchronized : SyncDataSourceStep

    /**
     * blocker is nullable, so a Blocked step may name no specific blocker.
     */
    data class Blocked(
        val blocker: SyncInitialAuthorityBlocker?,
    ) : SyncDataSourceStep
}
