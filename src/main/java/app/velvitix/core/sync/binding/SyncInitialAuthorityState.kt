/*
 * Immutable state machine for the first sync binding, pairing a flow (null until chosen) with a
 * phase and, only while BLOCKED, a blocker. Callers feed events to applying, which returns a new
 * copy or throws SyncInitialAuthorityTransitionException naming the phase it was rejected from,
 * and every result must pass isValid. The USE_SERVER path runs choice, backup, remote graph
 * verification, final publication and completion. USE_DEVICE adds destructive confirmation and the
 * remote mutation and acknowledgement phases before verification. The initialUpload factory enters
 * at READY_FOR_REMOTE_MUTATION, and cancellation either deletes, keeps for recovery, or is refused
 * once terminal.
 */
package app.velvitix.core.sync.binding

data class SyncInitialAuthorityState(
    val flow: SyncInitialAuthorityFlow?,
    val phase: SyncInitialAuthorityPhase,
    val blocker: SyncInitialAuthorityBlocker? = null,
) {

    /**
     * No event leaves these three phases: Block and Cancel throw from them, and every other event
     * requires a specific non-terminal phase.
     */
    val isTerminal: Boolean
        get() = phase == SyncInitialAuthorityPhase.BLOCKED ||
            phase == SyncInitialAuthorityPhase.CANCELLED ||
            phase == SyncInitialAuthorityPhase.COMPLETED

    /**
     * Cancel deletes the lifecycle before any remote mutation may have started, and also for
     * USE_SERVER in verification or publication, since that flow reaches them straight from backup
     * without the mutation phases; for example USE_DEVICE at VERIFYING_REMOTE_GRAPH falls to the
     * else branch and keeps it.
     */
    val cancellationDisposition: SyncInitialAuthorityCancellationDisposition
        get() = when {
            isTerminal -> SyncInitialAuthorityCancellationDisposition.ALREADY_TERMINAL
            phase == SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE ||
                phase == SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP ||
                phase == SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION ||
                phase == SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION ->
                SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE
            (phase == SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH ||
                phase == SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION) &&
                flow == SyncInitialAuthorityFlow.USE_SERVER ->
                SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE
            else -> SyncInitialAuthorityCancellationDisposition.KEEP_LIFECYCLE_FOR_RECOVERY
        }

    /**
     * A blocker must be present exactly when the phase is BLOCKED, and each phase admits only the
     * flows the transitions below can bring into it, with no flow at all before the choice.
     */
    fun isValid(): Boolean {
        if (blocker != null && phase != SyncInitialAuthorityPhase.BLOCKED) return false
        if (blocker == null && phase == SyncInitialAuthorityPhase.BLOCKED) return false
        return when (phase) {
            SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE -> flow == null
            SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP ->
                flow == SyncInitialAuthorityFlow.USE_SERVER || flow == SyncInitialAuthorityFlow.USE_DEVICE
            SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION ->
                flow == SyncInitialAuthorityFlow.USE_DEVICE
            // Both INITIAL_UPLOAD and USE_DEVICE pass through the mutation phases; USE_SERVER
            // never does.
            SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION,
            SyncInitialAuthorityPhase.RECOVERING_REMOTE_MUTATION,
            SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL,
            ->
                flow == SyncInitialAuthorityFlow.INITIAL_UPLOAD ||
                    flow == SyncInitialAuthorityFlow.USE_DEVICE
            SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH,
            SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION,
            ->
                flow == SyncInitialAuthorityFlow.USE_SERVER ||
                    flow == SyncInitialAuthorityFlow.INITIAL_UPLOAD ||
                    flow == SyncInitialAuthorityFlow.USE_DEVICE
            SyncInitialAuthorityPhase.BLOCKED,
            SyncInitialAuthorityPhase.CANCELLED,
            SyncInitialAuthorityPhase.COMPLETED,
            -> true
        }
    }

    /**
     * Each event is accepted from one phase only, except Block and Cancel, which work from any
     * non-terminal phase.
     */
    @Throws(SyncInitialAuthorityTransitionException::class)
    fun applying(event: SyncInitialAuthorityEvent): SyncInitialAuthorityState {
        val next = when (event) {
            is SyncInitialAuthorityEvent.Block -> {
                // The flow is kept, so the blocked state still records which path was under way.
                if (isTerminal) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.BLOCKED, blocker = event.blocker)
            }
            SyncInitialAuthorityEvent.Cancel -> when (cancellationDisposition) {
                SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE ->
                    copy(phase = SyncInitialAuthorityPhase.CANCELLED)
                // Returning the same instance means cancellation during recovery is a no-op rather
                // than an error, so callers must compare phases to tell whether it took effect.
                SyncInitialAuthorityCancellationDisposition.KEEP_LIFECYCLE_FOR_RECOVERY ->
                    this
                SyncInitialAuthorityCancellationDisposition.ALREADY_TERMINAL ->
                    throw illegal()
            }
            is SyncInitialAuthorityEvent.Choose -> {
                // INITIAL_UPLOAD is refused here because that flow only comes from the
                // initialUpload factory.
                if (phase != SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE) throw illegal()
                if (
                    event.flow != SyncInitialAuthorityFlow.USE_SERVER &&
                    event.flow != SyncInitialAuthorityFlow.USE_DEVICE
                ) throw illegal()
                copy(
                    flow = event.flow,
                    phase = SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP,
                )
            }
            SyncInitialAuthorityEvent.BackupSaved ->
                if (phase != SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP) {
                    throw illegal()
                } else when (flow) {
                    SyncInitialAuthorityFlow.USE_SERVER ->
                        copy(phase = SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH)
                    SyncInitialAuthorityFlow.USE_DEVICE ->
                        copy(phase = SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION)
                    else -> throw illegal()
                }
            SyncInitialAuthorityEvent.DestructiveReplacementConfirmed -> {
                if (phase != SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION)
            }
            // After this step cancellation keeps the lifecycle, because the remote side may
            // already have been changed.
            SyncInitialAuthorityEvent.RemoteMutationMayHaveStarted -> {
                if (phase != SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.RECOVERING_REMOTE_MUTATION)
            }
            SyncInitialAuthorityEvent.RemoteTerminalObserved -> {
                if (phase != SyncInitialAuthorityPhase.RECOVERING_REMOTE_MUTATION) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL)
            }
            // The acknowledgement phase ends one of two ways: this event continues to
            // verification, while the next ends in CANCELLED.
            SyncInitialAuthorityEvent.RemoteAcknowledged -> {
                if (phase != SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH)
            }
            SyncInitialAuthorityEvent.RemoteCancellationAcknowledged -> {
                if (phase != SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.CANCELLED)
            }
            SyncInitialAuthorityEvent.RemoteGraphVerified -> {
                if (phase != SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH) throw illegal()
                copy(phase = SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION)
            }
            SyncInitialAuthorityEvent.FinalPublicationCompleted -> {
                if (phase != SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION) throw illegal()
                copy(
                    phase = SyncInitialAuthorityPhase.COMPLETED,
                )
            }
        }
        // Catches any result whose flow does not fit its new phase, so an impossible combination
        // is never returned.
        if (!next.isValid()) throw illegal()
        return next
    }

    /**
     * The exception records the phase before the event, not the one it tried to reach.
     */
    private fun illegal(): SyncInitialAuthorityTransitionException =
        SyncInitialAuthorityTransitionException(phase)

    companion object {
        // Starting point when the user must pick USE_SERVER or USE_DEVICE.
        fun awaitingChoice(): SyncInitialAuthorityState =
            SyncInitialAuthorityState(
                flow = null,
                phase = SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE,
            )

        // Skips choice, backup and confirmation; a Cancel from here still deletes the lifecycle.
        fun initialUpload(): SyncInitialAuthorityState =
            SyncInitialAuthorityState(
                flow = SyncInitialAuthorityFlow.INITIAL_UPLOAD,
                phase = SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION,
            )
    }
}
