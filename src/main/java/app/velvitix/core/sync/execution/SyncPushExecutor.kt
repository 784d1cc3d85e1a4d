/*
 * Pushes one locally frozen sync batch per call and records how far it got. A batch is loaded or
 * frozen by the preparation coordinator and marked as recovering. The server is then asked for its
 * status, and the canonical body is pushed only if the server has no receipt. The server response
 * is applied without cancellation, acknowledged, and settled as ack-terminal, and each stage's
 * result is mapped to a SyncPushOutcome. A mutex keeps runs from overlapping, and every transport
 * call goes through the credential provider's bounded unauthorized retry.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.sync.SyncAckSettlement
import app.velvitix.core.sync.SyncBatchPreparationBlock
import app.velvitix.core.sync.SyncBatchPreparationCoordinator
import app.velvitix.core.sync.SyncBatchPreparationResult
import app.velvitix.core.sync.SyncCatchUpTicket
import app.velvitix.core.sync.SyncMarkRecoveringResult
import app.velvitix.core.sync.SyncPushResponseApplication
import app.velvitix.core.sync.SyncPushResponseApplicationCoordinator
import app.velvitix.core.sync.planning.SyncOutboxKey
import app.velvitix.core.sync.state.SyncFrozenPushBatchSnapshot
import app.velvitix.core.sync.transport.SyncAckResult
import app.velvitix.core.sync.transport.SyncPushStatusResult
import app.velvitix.core.sync.transport.SyncPushTransport
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider
import app.velvitix.core.sync.transport.withBoundedUnauthorizedRetry
import app.velvitix.core.sync.wire.SyncPushResponse

import java.util.UUID

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Holds no batch state of its own; every phase transition is read from and written through the two
 * coordinators.
 */
internal class SyncPushExecutor(
    private val preparation: SyncBatchPreparationCoordinator,
    private val application: SyncPushResponseApplicationCoordinator,
    private val transport: SyncPushTransport,
    private val credentialProvider: SyncVerifiedCredentialProvider,
) {
    /**
     * Guards runOnce so at most one push pipeline runs per executor instance.
     */
    private val singleFlight: Mutex = Mutex()

    suspend fun runOnce(): SyncPushOutcome {
        // tryLock does not suspend, so a second concurrent caller returns AlreadyRunning at once
        // instead of queueing; the finally below releases the lock even on exceptions or
        // cancellation.
        if (!singleFlight.tryLock()) {
            return SyncPushOutcome.AlreadyRunning
        }
        return try {
            runExclusive()
        } finally {
            singleFlight.unlock()
        }
    }

    /**
     * Existing and Frozen batches both pass through markRecovering first, while Resumable batches
     * continue from the phase already persisted for them.
     */
    private suspend fun runExclusive(): SyncPushOutcome =
        when (val prepared = preparation.loadOrFreezeNext()) {
            is SyncBatchPreparationResult.NoPendingChanges ->
                SyncPushOutcome.NoPendingChanges

            is SyncBatchPreparationResult.Blocked ->
                SyncPushOutcome.Blocked(prepared.block)

            is SyncBatchPreparationResult.Oversized ->
                SyncPushOutcome.Oversized(prepared.error)

            is SyncBatchPreparationResult.Existing ->
                pushFromPrepared(prepared.batch)

            is SyncBatchPreparationResult.Frozen ->
                pushFromPrepared(prepared.batch)

            is SyncBatchPreparationResult.Resumable ->
                when (prepared.phase) {
                    app.velvitix.core.sync.state.SyncPushLifecyclePhase.PREPARED ->
                        pushFromPrepared(prepared.batch)

                    // The recovering phase is already stored, so markRecovering is skipped and the
                    // status check runs directly.
                    app.velvitix.core.sync.state.SyncPushLifecyclePhase.RECOVERING ->
                        recover(prepared.batch)

                    // The response was applied in an earlier run and its conflict ids and counts
                    // are not reloaded, so a Completed outcome from here carries empty lists and
                    // zero rejections.
                    app.velvitix.core.sync.state.SyncPushLifecyclePhase.AWAITING_ACK ->
                        acknowledge(
                            batch = prepared.batch,
                            requiresMasterActionConflictIds = emptyList(),
                            rejectedChangeCount = 0,
                            echoVersions = emptyMap(),
                        )

                    // No network call is made; the catch-up ticket is rebuilt from the batch's own
                    // id, account, device and base cursor.
                    app.velvitix.core.sync.state.SyncPushLifecyclePhase.CATCH_UP_REQUIRED ->
                        SyncPushOutcome.CatchUpPending(
                            SyncCatchUpTicket(
                                batchId = prepared.batch.id,
                                accountId = prepared.batch.accountId,
                                deviceId = prepared.batch.deviceId,
                                baseCursor = prepared.batch.baseCursor,
                            ),
                        )
                }
        }

    /**
     * The recovering phase is persisted before any network call, so a run interrupted after
     * pushing resumes through recover, which checks status before pushing again.
     */
    private suspend fun pushFromPrepared(
        batch: SyncFrozenPushBatchSnapshot,
    ): SyncPushOutcome =
        when (application.markRecovering(batch.id)) {
            SyncMarkRecoveringResult.StoreUnavailable ->
                SyncPushOutcome.Blocked(SyncBatchPreparationBlock.STORE_UNAVAILABLE)

            is SyncMarkRecoveringResult.Recovering ->
                recover(batch)
        }

    private suspend fun recover(
        batch: SyncFrozenPushBatchSnapshot,
    ): SyncPushOutcome {
        // Querying status first means a batch the server already accepted reuses the stored
        // receipt response instead of resending the body.
        val response: SyncPushResponse =
            when (val status = withBoundedUnauthorizedRetry(batch) { credential ->
                transport.status(credential, batch.id)
            }) {
                is SyncPushStatusResult.Found -> status.receipt.response
                // Only when the server has no receipt for this batch id is the frozen canonical
                // body pushed.
                SyncPushStatusResult.NotFound ->
                    withBoundedUnauthorizedRetry(batch) { credential ->
                        transport.push(credential, batch.canonicalRequestBody)
                    }
            }
        return applyAndAcknowledge(batch, response)
    }

    private suspend fun applyAndAcknowledge(
        batch: SyncFrozenPushBatchSnapshot,
        response: SyncPushResponse,
    ): SyncPushOutcome {
        // Applying the server response runs to completion even if the caller is cancelled.
        val result = withContext(NonCancellable) {
            // The apply step runs under NonCancellable, so cancellation cannot leave the response
            // half-applied.
            application.applyResponse(
                batchId = batch.id,
                response = response,
            )
        }
        val applied = when (result) {
            // A response applied earlier still proceeds to acknowledgement, reporting no
            // conflicts, zero rejections and no echo versions.
            SyncPushResponseApplication.AlreadyApplied ->
                SyncPushResponseApplication.Applied(
                    requiresMasterActionConflictIds = emptyList(),
                    rejectedChangeCount = 0,
                    echoVersions = emptyMap(),
                )

            // This return leaves the whole function, so no acknowledgement is sent when the store
            // is unavailable.
            SyncPushResponseApplication.StoreUnavailable ->
                return SyncPushOutcome.Blocked(SyncBatchPreparationBlock.STORE_UNAVAILABLE)

            is SyncPushResponseApplication.Applied -> result
        }
        return acknowledge(
            batch = batch,
            requiresMasterActionConflictIds = applied.requiresMasterActionConflictIds,
            rejectedChangeCount = applied.rejectedChangeCount,
            echoVersions = applied.echoVersions,
        )
    }

    private suspend fun acknowledge(
        batch: SyncFrozenPushBatchSnapshot,
        requiresMasterActionConflictIds: List<UUID>,
        rejectedChangeCount: Int,
        echoVersions: Map<SyncOutboxKey, app.velvitix.core.sync.SyncEchoVersion>,
    ): SyncPushOutcome {
        // The ack is sent only after the response is applied locally, or was already applied.
        val ack = withBoundedUnauthorizedRetry(batch) { credential ->
            transport.acknowledge(credential, batch.id)
        }
        // Any ack result other than these two throws IllegalStateException out of runOnce; a
        // missing receipt is treated as already settled.
        check(ack is SyncAckResult.Acknowledged || ack is SyncAckResult.ReceiptNotFound)
        // The only settlement besides StoreUnavailable is CatchUpRequired, so every Completed
        // outcome carries a catch-up ticket.
        return when (val settled = application.markAckTerminal(batch.id)) {
            SyncAckSettlement.StoreUnavailable ->
                SyncPushOutcome.Blocked(SyncBatchPreparationBlock.STORE_UNAVAILABLE)

            is SyncAckSettlement.CatchUpRequired ->
                SyncPushOutcome.Completed(
                    ticket = settled.ticket,
                    requiresMasterActionConflictIds = requiresMasterActionConflictIds,
                    rejectedChangeCount = rejectedChangeCount,
                    echoVersions = echoVersions,
                )
        }
    }

    /**
     * Binds the retry to the batch's own account and device ids, so each transport call is
     * authorized for the batch owner.
     */
    private suspend fun <Value : Any> withBoundedUnauthorizedRetry(
        batch: SyncFrozenPushBatchSnapshot,
        block: suspend (AccountSyncCredential) -> Value,
    ): Value =
        credentialProvider.withBoundedUnauthorizedRetry(
            accountId = batch.accountId,
            deviceId = batch.deviceId,
            block = block,
        )
}
