/*
 * Drives a device's first binding to a sync account through a persisted lifecycle. It records the
 * user's authority choices, uploads the local graph when the device is the authority, acknowledges
 * the remote terminal status, verifies the remote graph and publishes the final binding. Every
 * transition goes through lifecycleActions with the snapshot's lastTransitionRevision as the
 * expected revision, and the returned snapshot replaces the old one before the next step.
 * runRecovery resumes from whatever phase was last persisted, so a crash or a yield simply
 * continues on a later run. Server calls go through withBoundedUnauthorizedRetry, and the upload
 * plan is rebuilt from the database whenever it is needed and checked against the persisted
 * manifest.
 */
package app.velvitix.core.sync.binding

import androidx.room.withTransaction
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.SyncReadPublication
import app.velvitix.core.sync.SyncReadPublicationCoordinator
import app.velvitix.core.sync.SyncReadPublicationException
import app.velvitix.core.sync.execution.SyncReadFullGraphStager
import app.velvitix.core.sync.planning.SyncInitialUploadManifest
import app.velvitix.core.sync.planning.SyncInitialUploadPlan
import app.velvitix.core.sync.planning.SyncInitialUploadSnapshotPlanner
import app.velvitix.core.sync.planning.SyncPlanningSnapshotLoader
import app.velvitix.core.sync.transport.SyncGraphUploadTransport
import app.velvitix.core.sync.transport.SyncUploadAckResult
import app.velvitix.core.sync.transport.SyncUploadTransportException
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider
import app.velvitix.core.sync.transport.withBoundedUnauthorizedRetry
import app.velvitix.core.sync.wire.SyncUploadCreateRequest
import app.velvitix.core.sync.wire.SyncUploadPurpose
import app.velvitix.core.sync.wire.SyncUploadStatus
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * generateId is called for each new lifecycle id and each upload session id, including the fresh
 * session id created when a stale manifest is replanned.
 */
internal class SyncInitialAuthorityFlowExecutor(
    private val database: VelvitixDatabase,
    private val lifecycleActions: SyncInitialBindingLifecycleActions,
    private val uploadTransport: SyncGraphUploadTransport,
    private val credentialProvider: SyncVerifiedCredentialProvider,
    private val stager: SyncReadFullGraphStager,
    private val publication: SyncReadPublicationCoordinator,
    private val persistenceClock: PersistenceClock,
    private val generateId: () -> UUID,
) {
    /**
     * Only runRecovery takes this lock; the begin, choose, mark and cancel methods do not. Their
     * ordering against a running recovery rests on the expected-revision argument passed to
     * lifecycleActions.
     */
    private val singleFlight = Mutex()

    /**
     * Captures the current store revision at the start; createOrRefresh and continueFromStatus
     * later compare against it to detect local edits.
     */
    suspend fun beginAuthorityChoice(
        accountId: UUID,
        deviceId: UUID,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.begin(
            id = generateId(),
            accountId = accountId,
            deviceId = deviceId,
            state = SyncInitialAuthorityState.awaitingChoice(),
            capturedStoreRevision = lifecycleActions.currentStoreRevision(),
        )

    /**
     * Same as beginAuthorityChoice, but the lifecycle starts directly in the initial-upload state
     * with no choice step.
     */
    suspend fun beginInitialUpload(
        accountId: UUID,
        deviceId: UUID,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.begin(
            id = generateId(),
            accountId = accountId,
            deviceId = deviceId,
            state = SyncInitialAuthorityState.initialUpload(),
            capturedStoreRevision = lifecycleActions.currentStoreRevision(),
        )

    /**
     * Passes the snapshot's revision as the expected one, so the caller must hold the latest
     * snapshot returned by the previous step.
     */
    suspend fun choose(
        snapshot: SyncInitialBindingSnapshot,
        flow: SyncInitialAuthorityFlow,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.Choose(flow),
        )

    /**
     * A null serverGraphBaseCursor keeps the stored base cursor. For the USE_SERVER flow,
     * verifyRemoteGraph requires the backupCompletedAt stamped here, and startRemoteMutation reads
     * the base cursor for USE_DEVICE.
     */
    suspend fun markBackupSaved(
        snapshot: SyncInitialBindingSnapshot,
        serverGraphBaseCursor: String?,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.BackupSaved,
        ) { entity ->
            entity.copy(
                baseCursor = serverGraphBaseCursor ?: entity.baseCursor,
                backupCompletedAt = persistenceClock.now(),
            )
        }

    /**
     * Records the confirmation time alongside the transition, in the same entity update.
     */
    suspend fun confirmDestructiveReplacement(
        snapshot: SyncInitialBindingSnapshot,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.DestructiveReplacementConfirmed,
        ) { entity -> entity.copy(destructiveConfirmedAt = persistenceClock.now()) }

    suspend fun cancelFreely(
        snapshot: SyncInitialBindingSnapshot,
    ) {
        // Deletion is tied to the snapshot's revision, unlike deleteReviewedTerminal, which passes
        // only the id.
        lifecycleActions.deleteFreelyCancellable(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
        )
    }

    suspend fun deleteReviewedTerminal(
        snapshot: SyncInitialBindingSnapshot,
    ) {
        // No expected revision is passed, so this does not depend on the snapshot being the latest
        // one.
        lifecycleActions.deleteTerminal(snapshot.id)
    }

    /**
     * With advanceFreelyCancellable set to false, the loop stops at any state whose cancellation
     * disposition is CANCEL_AND_DELETE_LIFECYCLE and reports it as awaiting user action.
     */
    suspend fun runRecovery(
        advanceFreelyCancellable: Boolean = true,
    ): SyncInitialAuthorityRunOutcome {
        // tryLock rather than lock means a concurrent caller gets AlreadyRunning at once instead
        // of queueing behind the running loop.
        if (!singleFlight.tryLock()) {
            return SyncInitialAuthorityRunOutcome.AlreadyRunning
        }
        return try {
            runExclusive(advanceFreelyCancellable)
        } finally {
            // Runs in finally, so the lock is released when a step throws or the coroutine is
            // cancelled.
            singleFlight.unlock()
        }
    }

    private suspend fun runExclusive(
        advanceFreelyCancellable: Boolean,
    ): SyncInitialAuthorityRunOutcome {
        // Each iteration dispatches on the persisted phase of the latest snapshot. Remote steps
        // replace the snapshot and loop again, while user-facing, blocked, publication and end
        // phases return.
        var snapshot = lifecycleActions.current() ?: return SyncInitialAuthorityRunOutcome.NoOperation
        while (true) {
            // Checked before the phase dispatch, so it applies to every phase, not only the
            // user-facing ones.
            if (!advanceFreelyCancellable &&
                snapshot.state.cancellationDisposition ==
                SyncInitialAuthorityCancellationDisposition.CANCEL_AND_DELETE_LIFECYCLE
            ) {
                return SyncInitialAuthorityRunOutcome.AwaitingUserAction(snapshot)
            }
            when (snapshot.state.phase) {
                SyncInitialAuthorityPhase.AWAITING_AUTHORITY_CHOICE,
                SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP,
                SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION,
                -> return SyncInitialAuthorityRunOutcome.AwaitingUserAction(snapshot)
                SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION ->
                    snapshot = startRemoteMutation(snapshot)
                SyncInitialAuthorityPhase.RECOVERING_REMOTE_MUTATION ->
                    when (val step = recoverUpload(snapshot)) {
                        is UploadStep.Advanced -> snapshot = step.snapshot
                        // Yield means the upload cannot progress in this run. A later call
                        // re-reads the server status and resumes from there.
                        UploadStep.Yield -> return SyncInitialAuthorityRunOutcome.RecoveryPending
                    }
                SyncInitialAuthorityPhase.ACKNOWLEDGING_TERMINAL ->
                    snapshot = acknowledgeTerminal(snapshot)
                SyncInitialAuthorityPhase.VERIFYING_REMOTE_GRAPH ->
                    snapshot = verifyRemoteGraph(snapshot)
                SyncInitialAuthorityPhase.READY_FOR_FINAL_PUBLICATION ->
                    return publishFinal(snapshot)
                // A BLOCKED state with no stored blocker throws IllegalStateException here.
                SyncInitialAuthorityPhase.BLOCKED -> return SyncInitialAuthorityRunOutcome.Blocked(
                    checkNotNull(snapshot.state.blocker),
                )
                // Cancelled and completed lifecycles are handed back for review, for example
                // before deleteReviewedTerminal.
                SyncInitialAuthorityPhase.CANCELLED,
                SyncInitialAuthorityPhase.COMPLETED,
                -> return SyncInitialAuthorityRunOutcome.AwaitingUserAction(snapshot)
            }
        }
    }

    /**
     * For INITIAL_UPLOAD, the server graph must be empty; otherwise the flow blocks with
     * SERVER_CAS_CONFLICT. The staged graph's final cursor becomes the base cursor. USE_DEVICE
     * replaces the server graph and needs the persisted base cursor. Any other flow here is
     * invalid persisted state.
     */
    private suspend fun startRemoteMutation(
        snapshot: SyncInitialBindingSnapshot,
    ): SyncInitialBindingSnapshot {
        val plan = buildCurrentPlan()
        val purpose: SyncUploadPurpose
        val baseCursor: String?
        when (snapshot.state.flow) {
            SyncInitialAuthorityFlow.INITIAL_UPLOAD -> {
                val graph = stager.stageFullGraph(snapshot.accountId, snapshot.deviceId)
                if (!graph.isEmpty) {
                    return blockDurably(snapshot, SyncInitialAuthorityBlocker.SERVER_CAS_CONFLICT)
                }
                purpose = SyncUploadPurpose.INITIAL
                baseCursor = graph.finalCursor
            }
            SyncInitialAuthorityFlow.USE_DEVICE -> {
                purpose = SyncUploadPurpose.REPLACE
                baseCursor = snapshot.baseCursor
                    ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
            }
            else -> throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
        }
        // The session id, purpose, base cursor, manifest and start time are persisted before any
        // create call. After a crash, recoverUpload can then find or create the same session.
        val sessionId = generateId()
        var durable = lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.RemoteMutationMayHaveStarted,
        ) { entity ->
            entity.copy(
                uploadSessionId = sessionId,
                uploadPurpose = purpose.rawValue,
                baseCursor = baseCursor,
                manifestData = plan.manifestData,
                networkMayHaveStartedAt = persistenceClock.now(),
            )
        }
        // Keeps the entity unchanged but re-aligns the captured store revision, so later revision
        // checks measure local edits from this point.
        durable = lifecycleActions.refreshMetadata(
            id = durable.id,
            expectedLastTransitionRevision = durable.lastTransitionRevision,
            alignCapturedRevision = true,
        ) { entity -> entity }
        return durable
    }

    /**
     * Needs the session id and manifest persisted by startRemoteMutation. SessionNotFound means
     * the server has no such session, so it is created, and replanned first if the store changed.
     */
    private suspend fun recoverUpload(
        snapshot: SyncInitialBindingSnapshot,
    ): UploadStep {
        val sessionId = snapshot.uploadSessionId
            ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
        val manifestData = snapshot.manifestData
            ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
        val manifest = SyncInitialUploadSnapshotPlanner.decodeManifest(manifestData)
        val status = try {
            credentialProvider.withBoundedUnauthorizedRetry(
                accountId = snapshot.accountId,
                deviceId = snapshot.deviceId,
            ) { credential -> uploadTransport.status(credential, sessionId) }
        } catch (_: SyncUploadTransportException.SessionNotFound) {
            return createOrRefresh(snapshot, manifest)
        }
        return continueFromStatus(snapshot, manifest, status)
    }

    private suspend fun createOrRefresh(
        source: SyncInitialBindingSnapshot,
        sourceManifest: SyncInitialUploadManifest,
    ): UploadStep {
        var snapshot = source
        var manifest = sourceManifest
        // While no session exists, a changed store is handled by replanning under a new session
        // id. The stored purpose and base cursor are kept.
        val storeChanged = snapshot.capturedStoreRevision != lifecycleActions.currentStoreRevision()
        if (storeChanged) {
            val plan = buildCurrentPlan()
            snapshot = lifecycleActions.refreshMetadata(
                id = snapshot.id,
                expectedLastTransitionRevision = snapshot.lastTransitionRevision,
                alignCapturedRevision = true,
            ) { entity ->
                entity.copy(
                    uploadSessionId = generateId(),
                    manifestData = plan.manifestData,
                )
            }
            manifest = SyncInitialUploadSnapshotPlanner.decodeManifest(
                checkNotNull(snapshot.manifestData),
            )
        }
        // The page and record counts sent at creation come from the manifest, the same one later
        // used to validate Open statuses.
        val request = SyncUploadCreateRequest(
            sessionId = checkNotNull(snapshot.uploadSessionId),
            purpose = checkNotNull(snapshot.uploadPurpose),
            baseCursor = checkNotNull(snapshot.baseCursor),
            pageCount = manifest.pageCount,
            recordCount = manifest.recordCount,
        )
        // A foreign in-flight session is settled once; a second conflict blocks the flow.
        repeat(2) {
            val status = try {
                credentialProvider.withBoundedUnauthorizedRetry(
                    accountId = snapshot.accountId,
                    deviceId = snapshot.deviceId,
                ) { credential -> uploadTransport.create(credential, request) }
            } catch (conflict: SyncUploadTransportException.UploadInFlight) {
                val foreignSessionId = conflict.activeSessionId
                // it is the zero-based attempt index from repeat. An UploadInFlight without
                // activeSessionId cannot be settled, so it blocks even on the first attempt.
                if (it != 0 || foreignSessionId == null) {
                    return UploadStep.Advanced(
                        blockDurably(snapshot, SyncInitialAuthorityBlocker.REMOTE_INTERNAL_FAILURE),
                    )
                }
                settleForeignSession(snapshot.accountId, snapshot.deviceId, foreignSessionId)
                // Moves on to the second attempt rather than leaving the function.
                return@repeat
            }
            return continueFromStatus(snapshot, manifest, status)
        }
        return UploadStep.Advanced(
            blockDurably(snapshot, SyncInitialAuthorityBlocker.REMOTE_INTERNAL_FAILURE),
        )
    }

    /**
     * A non-open status goes straight to recordTerminal. An Open status must match the manifest
     * totals. nextPageIndex must also equal receivedPageCount, so pages are received in order with
     * no gaps. For example, 3 planned pages with 2 received and nextPageIndex 2 resumes at page 2,
     * then finalizes.
     */
    private suspend fun continueFromStatus(
        snapshot: SyncInitialBindingSnapshot,
        manifest: SyncInitialUploadManifest,
        status: SyncUploadStatus,
    ): UploadStep {
        if (status !is SyncUploadStatus.Open) return recordTerminal(snapshot, status)
        val validOpen = status.pageCount == manifest.pageCount &&
            status.recordCount == manifest.recordCount &&
            status.nextPageIndex == status.receivedPageCount &&
            status.receivedRecordCount ==
            manifest.expectedRecordCountForPages(status.receivedPageCount)
        if (!validOpen) {
            return UploadStep.Advanced(
                blockDurably(snapshot, SyncInitialAuthorityBlocker.REMOTE_VALIDATION_FAILED)
            )
        }
        // Unlike createOrRefresh, an existing session is never replanned. A local edit since
        // capture blocks the flow instead.
        if (snapshot.capturedStoreRevision != lifecycleActions.currentStoreRevision()) {
            return UploadStep.Advanced(
                blockDurably(snapshot, SyncInitialAuthorityBlocker.LOCAL_REVISION_CHANGED)
            )
        }
        // Pages are sent from this freshly built plan, so its bytes must equal the persisted
        // manifest even when the revision is unchanged. A missing stored manifest also fails this
        // check.
        val plan = buildCurrentPlan()
        if (!plan.manifestData.contentEquals(snapshot.manifestData)) {
            return UploadStep.Advanced(
                blockDurably(snapshot, SyncInitialAuthorityBlocker.LOCAL_REVISION_CHANGED)
            )
        }

        var currentStatus: SyncUploadStatus = status
        var pageIndex = status.nextPageIndex
        // Each uploadPage returns the server's new status. The loop stops once the status leaves
        // Open or every page has been sent, and pageIndex advances only after a page succeeds.
        while (currentStatus is SyncUploadStatus.Open && pageIndex < plan.pageCount) {
            val index = pageIndex
            try {
                currentStatus = credentialProvider.withBoundedUnauthorizedRetry(
                    accountId = snapshot.accountId,
                    deviceId = snapshot.deviceId,
                ) { credential ->
                    uploadTransport.uploadPage(
                        credential = credential,
                        sessionId = checkNotNull(snapshot.uploadSessionId),
                        pageIndex = index,
                        body = plan.pages[index].body,
                    )
                }
                pageIndex += 1
            } catch (_: SyncUploadTransportException.PageInFlight) {
                // Whether the page landed is unknown, so this run ends and the next one reads the
                // server status again.
                return UploadStep.Yield
            } catch (_: SyncUploadTransportException.BodyTimeout) {
                return UploadStep.Yield
            }
        }
        // Finalize is called only while the session is still open after all pages are sent. If it
        // still returns Open, recordTerminal yields.
        if (currentStatus is SyncUploadStatus.Open) {
            currentStatus = credentialProvider.withBoundedUnauthorizedRetry(
                accountId = snapshot.accountId,
                deviceId = snapshot.deviceId,
            ) { credential -> uploadTransport.finalize(credential, checkNotNull(snapshot.uploadSessionId)) }
        }
        return recordTerminal(snapshot, currentStatus)
    }

    /**
     * Maps a terminal status to the string code that acknowledgeTerminal matches on, so both sets
     * of literals must stay in step. Only Completed carries a cursor, and only Rejected carries a
     * rejection. An Open status is not persisted.
     */
    private suspend fun recordTerminal(
        snapshot: SyncInitialBindingSnapshot,
        status: SyncUploadStatus,
    ): UploadStep {
        val code: String
        val rejection: SyncInitialRemoteRejection?
        val cursor: String?
        when (status) {
            is SyncUploadStatus.Open -> return UploadStep.Yield
            is SyncUploadStatus.Completed -> {
                code = "completed"
                rejection = null
                cursor = status.result.syncCursor
            }
            is SyncUploadStatus.Rejected -> {
                code = "rejected"
                rejection = SyncInitialRemoteRejection.fromRawValue(status.errorCode.rawValue)
                cursor = null
            }
            is SyncUploadStatus.Cancelled -> {
                code = "cancelled"
                rejection = null
                cursor = null
            }
            is SyncUploadStatus.Expired -> {
                code = "expired"
                rejection = null
                cursor = null
            }
        }
        val advanced = lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.RemoteTerminalObserved,
        ) { entity ->
            entity.copy(
                remoteState = code,
                remoteTerminalCode = rejection?.rawValue,
                remoteResultCursor = cursor,
                remoteTerminalPersistedAt = persistenceClock.now(),
            )
        }
        return UploadStep.Advanced(advanced)
    }

    /**
     * The server session is acknowledged first, and a missing session counts as done. The
     * persisted remote state then picks the event: completed and cancelled advance, expired and
     * rejected block, and an unknown code is invalid state.
     */
    private suspend fun acknowledgeTerminal(
        snapshot: SyncInitialBindingSnapshot,
    ): SyncInitialBindingSnapshot {
        val sessionId = checkNotNull(snapshot.uploadSessionId)
        val acknowledgement = credentialProvider.withBoundedUnauthorizedRetry(
            accountId = snapshot.accountId,
            deviceId = snapshot.deviceId,
        ) { credential -> uploadTransport.acknowledge(credential, sessionId) }
        // This exhaustive when accepts both results, so adding a new ack result type breaks
        // compilation here.
        when (acknowledgement) {
            SyncUploadAckResult.Acknowledged,
            SyncUploadAckResult.SessionNotFound,
            -> Unit
        }
        val event: SyncInitialAuthorityEvent = when (snapshot.remoteState) {
            "completed" -> SyncInitialAuthorityEvent.RemoteAcknowledged
            "expired" -> SyncInitialAuthorityEvent.Block(SyncInitialAuthorityBlocker.REMOTE_SESSION_EXPIRED)
            "rejected" -> {
                // A rejected state stored without its rejection code cannot produce a blocker and
                // is treated as corrupt.
                val rejection = snapshot.remoteTerminalCode
                    ?: throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
                SyncInitialAuthorityEvent.Block(rejection.blocker)
            }
            "cancelled" -> SyncInitialAuthorityEvent.RemoteCancellationAcknowledged
            else -> throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
        }
        return lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = event,
        ) { entity -> entity.copy(ackCompletedAt = persistenceClock.now()) }
    }

    /**
     * Device-authored flows need the acknowledgement time, and USE_SERVER needs the backup time.
     * Any other flow, or a missing stamp, is invalid state.
     */
    private suspend fun verifyRemoteGraph(
        snapshot: SyncInitialBindingSnapshot,
    ): SyncInitialBindingSnapshot {
        val verifiable = when (snapshot.state.flow) {
            SyncInitialAuthorityFlow.USE_DEVICE,
            SyncInitialAuthorityFlow.INITIAL_UPLOAD,
            -> snapshot.ackCompletedAt != null
            SyncInitialAuthorityFlow.USE_SERVER -> snapshot.backupCompletedAt != null
            else -> false
        }
        if (!verifiable) {
            throw SyncInitialBindingException(SyncInitialBindingException.Kind.INVALID_PERSISTED_STATE)
        }

        // The staged graph itself is not kept here.
        stager.stageFullGraph(snapshot.accountId, snapshot.deviceId)
        // Reached only if staging returned without throwing, so a staging failure leaves the phase
        // unchanged.
        return lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.RemoteGraphVerified,
        )
    }

    /**
     * Stages the server graph again and publishes it against the snapshot's revision. A
     * publication exception blocks with LOCAL_REVISION_CHANGED, Published completes with the final
     * cursor, and any other result leaves recovery pending.
     */
    private suspend fun publishFinal(
        snapshot: SyncInitialBindingSnapshot,
    ): SyncInitialAuthorityRunOutcome {
        val graph = stager.stageFullGraph(snapshot.accountId, snapshot.deviceId)
        val result = try {
            publication.publishFirstBinding(
                lifecycleId = snapshot.id,
                expectedLastTransitionRevision = snapshot.lastTransitionRevision,
                staged = graph,
            )
        } catch (_: SyncReadPublicationException) {
            blockDurably(snapshot, SyncInitialAuthorityBlocker.LOCAL_REVISION_CHANGED)
            return SyncInitialAuthorityRunOutcome.Blocked(SyncInitialAuthorityBlocker.LOCAL_REVISION_CHANGED)
        }
        return when (result) {
            is SyncReadPublication.Published -> SyncInitialAuthorityRunOutcome.Completed(result.finalCursor)
            else -> SyncInitialAuthorityRunOutcome.RecoveryPending
        }
    }

    /**
     * A missing foreign session needs nothing. An open one is cancelled first, then acknowledged,
     * and a session already in a terminal state is only acknowledged.
     */
    private suspend fun settleForeignSession(
        accountId: UUID,
        deviceId: UUID,
        sessionId: UUID,
    ) {
        val status = try {
            credentialProvider.withBoundedUnauthorizedRetry(
                accountId = accountId,
                deviceId = deviceId,
            ) { credential -> uploadTransport.status(credential, sessionId) }
        } catch (_: SyncUploadTransportException.SessionNotFound) {
            return
        }
        if (status is SyncUploadStatus.Open) {
            credentialProvider.withBoundedUnauthorizedRetry(
                accountId = accountId,
                deviceId = deviceId,
            ) { credential -> uploadTransport.cancel(credential, sessionId) }
        }
        credentialProvider.withBoundedUnauthorizedRetry(
            accountId = accountId,
            deviceId = deviceId,
        ) { credential -> uploadTransport.acknowledge(credential, sessionId) }
    }

    /**
     * Returns the persisted snapshot. Inside runExclusive the loop then sees the blocked phase and
     * returns Blocked with this blocker.
     */
    private suspend fun blockDurably(
        snapshot: SyncInitialBindingSnapshot,
        blocker: SyncInitialAuthorityBlocker,
    ): SyncInitialBindingSnapshot =
        lifecycleActions.advance(
            id = snapshot.id,
            expectedLastTransitionRevision = snapshot.lastTransitionRevision,
            event = SyncInitialAuthorityEvent.Block(blocker),
        )

    /**
     * The graph is read inside one Room transaction so the records come from a single consistent
     * state. Its manifestData is what gets persisted and compared.
     */
    private suspend fun buildCurrentPlan(): SyncInitialUploadPlan {
        val graph = database.withTransaction {
            SyncPlanningSnapshotLoader.loadGraph(database.backupExportDao())
        }
        return SyncInitialUploadSnapshotPlanner.makePlan(graph.records)
    }

    /**
     * Advanced carries the new persisted snapshot back to the loop. Yield ends the run with
     * RecoveryPending.
     */
    private sealed interface UploadStep {
        data class Advanced(val snapshot: SyncInitialBindingSnapshot) : UploadStep
        data object Yield : UploadStep
    }
}
