/*
 * Runs one foreground sync pass for an account and device. It first runs a recovery step of the
 * initial-authority flow, then a read, then a push. After a push that completes or reports pending
 * catch-up, it runs a second read. A mutex lets only one pass run at a time, and a pass that finds
 * it held returns AlreadyRunning without waiting. Each stage either maps its outcome to an early
 * result naming the needed user action or store state, or carries on, and values gathered from the
 * push end up in the Succeeded result.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.SyncBatchPreparationBlock
import app.velvitix.core.sync.SyncEchoVersion
import app.velvitix.core.sync.SyncReadBlock
import app.velvitix.core.sync.SyncReadPublicationException
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlowExecutor
import app.velvitix.core.sync.binding.SyncInitialAuthorityRunOutcome
import app.velvitix.core.sync.planning.SyncOutboxKey
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * Bounded foreground composition around typed pull/push/initial-authority executors.
 */
internal class SyncForegroundExecutor(
    private val readExecutor: SyncReadExecutor,
    private val pushExecutor: SyncPushExecutor,
    private val authorityExecutor: SyncInitialAuthorityFlowExecutor,
) {
    /**
     * Taken with tryLock rather than lock, so an overlapping caller is turned away instead of
     * queued behind the running pass.
     */
    private val singleFlight = Mutex()

    suspend fun runOnce(sessionAccountId: UUID, sessionDeviceId: UUID): SyncForegroundResult {
        // Returns before the try block, so the unlock in finally runs only for the call that
        // actually holds the lock.
        if (!singleFlight.tryLock()) return SyncForegroundResult.AlreadyRunning
        return try {
            runExclusive(sessionAccountId, sessionDeviceId)
        } finally {
            singleFlight.unlock()
        }
    }

    private suspend fun runExclusive(
        sessionAccountId: UUID,
        sessionDeviceId: UUID,
    ): SyncForegroundResult {
        // These four keep their defaults unless the push stage sets them. For example, an
        // Oversized push leaves pushedChanges false but sets retainedOutboxRemainder to true.
        var pushedChanges = false
        var requiresMasterAction = emptyList<UUID>()
        var rejectedChangeCount = 0
        var retainedOutboxRemainder = false
        // Any authority outcome other than NoOperation or Completed ends the pass here, so neither
        // read nor push runs while that flow needs attention.
        when (advanceAuthorityIfRecoveryOwned()) {
            AuthorityStep.ATTENTION ->
                return SyncForegroundResult.ActionRequired(SyncActionRequired.FIRST_BINDING_ATTENTION)
            AuthorityStep.NONE, AuthorityStep.COMPLETED -> Unit
        }

        val firstRead = try {
            readExecutor.runOnce(sessionAccountId, sessionDeviceId)
        } catch (changed: SyncReadPublicationException) {
            // A pulled change met a pending local edit of the same record: the push goes first,
            // so the server decides between the two, and the catch-up read brings the rest.
            if (changed.kind != SyncReadPublicationException.Kind.TOPOLOGY_CHANGED) throw changed
            // Recasting the failure as a PUSH_REQUIRED block makes the when below fall through to
            // the push stage, exactly as for a read that asked for a push.
            SyncReadOutcome.Blocked(SyncReadBlock.PUSH_REQUIRED)
        }
        when (val read = firstRead) {
            is SyncReadOutcome.Published -> Unit
            SyncReadOutcome.InitialUploadRequired ->
                return SyncForegroundResult.ActionRequired(SyncActionRequired.INITIAL_UPLOAD)
            SyncReadOutcome.GraphChoiceRequired ->
                return SyncForegroundResult.ActionRequired(SyncActionRequired.GRAPH_CHOICE)
            SyncReadOutcome.EpochReplacementRequired ->
                return SyncForegroundResult.ActionRequired(SyncActionRequired.REPLACE_REQUIRED)
            is SyncReadOutcome.Blocked -> when (read.block) {
                // The only blocked read that continues to the push; a Published read continues as
                // well.
                SyncReadBlock.PUSH_REQUIRED -> Unit
                SyncReadBlock.REPLACE_REQUIRED ->
                    return SyncForegroundResult.ActionRequired(SyncActionRequired.REPLACE_REQUIRED)
                SyncReadBlock.INITIAL_BINDING_IN_PROGRESS ->
                    return SyncForegroundResult.ActionRequired(SyncActionRequired.FIRST_BINDING_ATTENTION)
                SyncReadBlock.STORE_UNAVAILABLE -> return SyncForegroundResult.StoreUnavailable
            }
            SyncReadOutcome.AlreadyRunning -> return SyncForegroundResult.AlreadyRunning
        }

        when (val push = pushExecutor.runOnce()) {
            SyncPushOutcome.NoPendingChanges -> Unit
            is SyncPushOutcome.Completed -> {
                requiresMasterAction = push.requiresMasterActionConflictIds
                rejectedChangeCount = push.rejectedChangeCount
                // The push's echo versions go to the catch-up read. pushedChanges is set only
                // after that read returns, so if it throws, the flag's value is never reported.
                runCatchUp(sessionAccountId, sessionDeviceId, push.echoVersions)
                pushedChanges = true
            }
            is SyncPushOutcome.CatchUpPending -> {
                // No echo versions are available on this path, so the catch-up read gets an empty
                // map.
                runCatchUp(sessionAccountId, sessionDeviceId, emptyMap())
            }
            is SyncPushOutcome.Oversized -> retainedOutboxRemainder = true
            is SyncPushOutcome.Blocked -> when (push.block) {
                SyncBatchPreparationBlock.REJECTED_CHANGE -> {
                    // maxOf keeps the count at least 1. It is still 0 at this point, so the result
                    // reports exactly 1 rejected change.
                    rejectedChangeCount = maxOf(rejectedChangeCount, 1)
                }
                SyncBatchPreparationBlock.UNBOUND -> {
                    return SyncForegroundResult.ReplicaNotReady
                }
                SyncBatchPreparationBlock.REPLACE_REQUIRED ->
                    return SyncForegroundResult.ActionRequired(SyncActionRequired.REPLACE_REQUIRED)
                SyncBatchPreparationBlock.INITIAL_BINDING_IN_PROGRESS ->
                    return SyncForegroundResult.ActionRequired(SyncActionRequired.FIRST_BINDING_ATTENTION)
                SyncBatchPreparationBlock.STORE_UNAVAILABLE -> return SyncForegroundResult.StoreUnavailable
            }
            SyncPushOutcome.AlreadyRunning -> return SyncForegroundResult.AlreadyRunning
        }

        return SyncForegroundResult.Succeeded(
            pushedChanges,
            requiresMasterAction,
            rejectedChangeCount,
            retainedOutboxRemainder,
        )
    }

    private suspend fun runCatchUp(
        sessionAccountId: UUID,
        sessionDeviceId: UUID,
        echoVersions: Map<SyncOutboxKey, SyncEchoVersion>,
    ) {
        // The read outcome is discarded, so a catch-up read that returns Blocked or any other
        // value leaves the foreground result unchanged; only a thrown exception escapes.
        readExecutor.runOnce(sessionAccountId, sessionDeviceId, echoVersions)
    }

    private suspend fun advanceAuthorityIfRecoveryOwned(): AuthorityStep =
        when (authorityExecutor.runRecovery(false)) {
            SyncInitialAuthorityRunOutcome.NoOperation -> AuthorityStep.NONE
            is SyncInitialAuthorityRunOutcome.Completed -> AuthorityStep.COMPLETED
            is SyncInitialAuthorityRunOutcome.AwaitingUserAction,
            is SyncInitialAuthorityRunOutcome.Blocked,
            SyncInitialAuthorityRunOutcome.RecoveryPending,
            SyncInitialAuthorityRunOutcome.AlreadyRunning -> AuthorityStep.ATTENTION
        }

    private enum class AuthorityStep { NONE, ATTENTION, COMPLETED }
}
