/*
 * Turns a shared package read stream into a per-package detail UI state and runs the cancel-sale
 * and prior-used-units writes through the mutator. activate starts a session: it bumps sessionId,
 * restores any saved snapshot and collects readState, and every coroutine captures the session
 * number and drops its result once the session has changed. Reversal ledger id, write-attempt flag
 * and editor draft are mirrored into saved state after each change, so a restored screen reuses
 * the same id and keeps route dismissal blocked until a fresh read reconciles it. A cancellation
 * counts as finished only when a fresh read shows the package CANCELLED with the committed entry
 * in its history; consumeCompletion or requestDismiss then clears everything back to Inactive.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.feature.packages.data.ClientPackageMutationRejection
import app.velvitix.feature.packages.data.ClientPackageMutator
import app.velvitix.feature.packages.domain.CancelClientPackageSaleCommand
import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import app.velvitix.feature.packages.domain.ClientPackagePriorUsedUnitsState
import app.velvitix.feature.packages.domain.ClientPackageSaleCancellationState
import app.velvitix.feature.packages.domain.SetClientPackagePriorUsedUnitsCommand
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Maps each read failure one-to-one onto a load failure; it is used only when a failed read has no
 * previous projection to keep showing.
 */
private fun ClientPackageReadFailure.toDetailFailure(): ClientPackageDetailLoadFailure = when (this) {
    ClientPackageReadFailure.INVALID_STORED_DATA -> ClientPackageDetailLoadFailure.INVALID_STORED_DATA
    ClientPackageReadFailure.DATABASE_READ -> ClientPackageDetailLoadFailure.DATABASE_READ
    ClientPackageReadFailure.LEDGER_INVALID_STORED_DATA -> ClientPackageDetailLoadFailure.LEDGER_INVALID_STORED_DATA
    ClientPackageReadFailure.LEDGER_DATABASE_READ -> ClientPackageDetailLoadFailure.LEDGER_DATABASE_READ
}

/**
 * retryRead asks the shared read to run again without waiting, while retryCoordinator returns the
 * outcome of a reread; the first backs load retries and rejection rereads, the second backs
 * refresh retries after a commit.
 */
internal class ClientPackageDetailStateHolder(
    private val readState: StateFlow<ClientPackageReadUiState>,
    private val retryRead: () -> Unit,
    private val retryCoordinator: ClientPackageReadRetryCoordinator,
    private val mutations: ClientPackageMutator,
    private val coroutineScope: CoroutineScope,
    private val savedState: ClientPackageDetailSavedState = EmptyClientPackageDetailSavedState,
) {
    /**
     * Starts Inactive and is set back to Inactive only by clearSession.
     */
    private val mutableState =
        MutableStateFlow<ClientPackageDetailUiState>(ClientPackageDetailUiState.Inactive)
    val state = mutableState.asStateFlow()

    private var activePackageId: UUID? = null
    /**
     * Incremented with Math.incrementExact by beginSession and clearSession, so overflow throws
     * instead of wrapping back onto an older session's number.
     */
    private var sessionId = 0L
    /**
     * The ledger entry id used for the cancellation reversal; it is restored from saved state and
     * replaced only after a LedgerEntryIdConflict rejection.
     */
    private var reversalEntryId: UUID? = null
    /**
     * Set and persisted before cancelSale runs, and left set after ordinary failures, so a later
     * fresh CANCELLED read can still complete the session even if no Committed result was seen.
     */
    private var hasAttemptedWrite = false
    /**
     * Built once per session and reused by later confirms, so every retry carries the same
     * reversalEntryId.
     */
    private var pendingCommand: CancelClientPackageSaleCommand? = null
    /**
     * These two record a Committed cancellation; either one makes later Failed or NotFound reads
     * show REFRESH_FAILED instead of a load error.
     */
    private var committedLedgerEntryId: UUID? = null
    private var committedWithoutLedgerEntry = false
    /**
     * True while a restored write attempt still waits for its first fresh Ready or a NotFound; it
     * blocks route dismissal, and a Failed read leaves it set.
     */
    private var isReconcilingRestoredAttempt = false
    /**
     * Mirrors the open editor's draft into saved state; it is null whenever the editor is closed.
     */
    private var priorUsedUnitsDraft: Int? = null
    /**
     * Read once and cleared by the first resolveOverlay call, which reopens the editor after
     * restore.
     */
    private var restoredPriorUsedUnitsDraft: Int? = null
    private var readJob: Job? = null
    private var mutationJob: Job? = null
    private var retryJob: Job? = null

    /**
     * Loading and LoadFailed states still count as owned; only Inactive or a different package
     * does not.
     */
    fun ownsSession(packageId: UUID): Boolean =
        activePackageId == packageId &&
            mutableState.value !is ClientPackageDetailUiState.Inactive

    /**
     * Dismissal is blocked while a restored attempt reconciles, once completion is recorded (that
     * path must go through consumeCompletion), and while cancelling, saving or awaiting a refresh.
     * IDLE and REFRESH_FAILED do not block.
     */
    fun isRouteDismissBlocked(packageId: UUID): Boolean {
        if (activePackageId != packageId) return false
        if (isReconcilingRestoredAttempt) return true
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready
        if (ready?.completedPackageId == packageId) return true
        return when (ready?.operation) {
            ClientPackageDetailOperation.CANCELLING,
            ClientPackageDetailOperation.SAVING_PRIOR_USED_UNITS,
            ClientPackageDetailOperation.AWAITING_REFRESH,
            -> true
            else -> false
        }
    }

    fun activate(packageId: UUID) {
        // Collecting a StateFlow never finishes by itself, so an active readJob means this
        // package's session is live; in any other case even the same package starts a fresh
        // session.
        if (activePackageId == packageId && readJob?.isActive == true) return
        beginSession(packageId)
        val saved = savedState.restore(packageId)
        // Without a snapshot a new ledger id is drawn, and persist then saves it at once, before
        // any write can use it.
        reversalEntryId = saved?.reversalEntryId ?: mutations.newLedgerEntryId()
        hasAttemptedWrite = saved?.hasAttemptedWrite == true
        isReconcilingRestoredAttempt = saved?.hasAttemptedWrite == true
        restoredPriorUsedUnitsDraft = saved?.priorUsedUnitsDraft
        priorUsedUnitsDraft = restoredPriorUsedUnitsDraft
        persist()
        mutableState.value = ClientPackageDetailUiState.Loading(packageId)
        // The collector passes its own session number, so emissions that arrive after a later
        // session starts are ignored by handleReadState.
        val session = sessionId
        readJob = coroutineScope.launch {
            readState.collect { handleReadState(session, packageId, it) }
        }
    }

    /**
     * Only a LoadFailed screen switches back to Loading; a Ready screen keeps showing its content
     * while the reread runs.
     */
    fun retryLoad() {
        val packageId = activePackageId ?: return
        if (mutableState.value is ClientPackageDetailUiState.LoadFailed) {
            mutableState.value = ClientPackageDetailUiState.Loading(packageId)
        }
        retryRead()
    }

    fun openCancellationConfirmation() {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        val availability = ready.content.saleCancellation
        // actionsEnabled and Available must both hold; otherwise the request is silently ignored.
        if (!ready.actionsEnabled || availability !is ClientPackageSaleCancellationState.Available) return
        publish(
            ready.copy(overlay = ClientPackageDetailOverlay.CancellationConfirmation),
        )
    }

    fun dismissOverlay() {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        // Ignored while any operation runs, so an overlay cannot be closed in the middle of a
        // save; closing also drops and persists the editor draft.
        if (ready.operation != ClientPackageDetailOperation.IDLE) return
        publish(ready.copy(overlay = closedPriorUsedUnitsEditor()))
    }

    fun openPriorUsedUnitsEditor() {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        if (!ready.actionsEnabled) return
        val prior = ready.content.priorUsedUnits as? ClientPackagePriorUsedUnitsState.Available ?: return
        // The draft starts at the stored value, or 0 when none is stored, clamped to the total:
        // stored 12 with total 10 gives 10. coerceIn throws if totalUnits is negative.
        val draft = (prior.priorUsedUnits ?: 0).coerceIn(0, prior.totalUnits)
        priorUsedUnitsDraft = draft
        persist()
        publish(
            ready.copy(
                overlay = ClientPackageDetailOverlay.PriorUsedUnitsEditor(draft),
                priorUsedUnitsFailure = null,
            ),
        )
    }

    /**
     * Ignored unless the editor is open and nothing is running; input is clamped, so -3 becomes 0
     * and 15 with total 10 becomes 10.
     */
    fun changePriorUsedUnitsDraft(value: Int) {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        if (
            ready.overlay !is ClientPackageDetailOverlay.PriorUsedUnitsEditor ||
            ready.operation != ClientPackageDetailOperation.IDLE
        )
            return
        val prior = ready.content.priorUsedUnits as? ClientPackagePriorUsedUnitsState.Available ?: return
        val draft = value.coerceIn(0, prior.totalUnits)
        priorUsedUnitsDraft = draft
        persist()
        publish(ready.copy(overlay = ClientPackageDetailOverlay.PriorUsedUnitsEditor(draft)))
    }

    fun confirmPriorUsedUnits() {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        val editor = ready.overlay as? ClientPackageDetailOverlay.PriorUsedUnitsEditor ?: return
        // A stale read blocks saving, so the draft is never checked against out-of-date content.
        if (
            !ready.isReadFresh ||
            ready.operation != ClientPackageDetailOperation.IDLE ||
            ready.content.priorUsedUnits !is ClientPackagePriorUsedUnitsState.Available
        )
            return
        val packageId = ready.packageId
        val command = SetClientPackagePriorUsedUnitsCommand(
            packageId = packageId,
            priorUsedUnits = editor.draft.takeIf { it > 0 },
        )
        // SAVING is published and the editor closed before launch, so repeated confirms are no-ops
        // and route dismissal stays blocked while the write runs.
        publish(
            ready.copy(
                operation = ClientPackageDetailOperation.SAVING_PRIOR_USED_UNITS,
                overlay = closedPriorUsedUnitsEditor(),
                priorUsedUnitsFailure = null,
            ),
        )
        val session = sessionId
        mutationJob = coroutineScope.launch {
            val result = try {
                mutations.setPriorUsedUnits(command)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                showPriorUsedUnitsFailure(session, ClientPackagePriorUsedUnitsFailure.SAVE_FAILED)
                return@launch
            }
            // Results from an ended session or another package are dropped here; a Committed save
            // only returns to IDLE, and the content itself changes when readState next emits.
            if (!isCurrent(session, packageId)) return@launch
            when (result) {
                is VelvitixTransactionResult.Committed ->
                    updateReady(session) {
                        it.copy(
                            operation = ClientPackageDetailOperation.IDLE,
                            overlay = ClientPackageDetailOverlay.None,
                            priorUsedUnitsFailure = null,
                        )
                    }
                is VelvitixTransactionResult.Failed ->
                    showPriorUsedUnitsFailure(session, ClientPackagePriorUsedUnitsFailure.SAVE_FAILED)
                is VelvitixTransactionResult.Rejected -> handlePriorUsedUnitsRejection(
                    session,
                    packageId,
                    result.reason,
                )
            }
        }
    }

    fun confirmCancellation() {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        if (
            ready.overlay != ClientPackageDetailOverlay.CancellationConfirmation ||
            !ready.isReadFresh ||
            ready.operation != ClientPackageDetailOperation.IDLE ||
            ready.content.saleCancellation !is ClientPackageSaleCancellationState.Available
        ) return

        val packageId = ready.packageId
        // checkNotNull relies on activate having assigned reversalEntryId for the session that
        // produced this Ready state.
        val command = pendingCommand ?: CancelClientPackageSaleCommand(
            packageId = packageId,
            reversalEntryId = checkNotNull(reversalEntryId),
        ).also { pendingCommand = it }
        // Persisting the attempt before the write means a restore in the middle of the write comes
        // back with isReconcilingRestoredAttempt set.
        hasAttemptedWrite = true
        persist()
        publish(
            ready.copy(
                operation = ClientPackageDetailOperation.CANCELLING,
                overlay = ClientPackageDetailOverlay.None,
                cancellationFailure = null,
            ),
        )

        val session = sessionId
        mutationJob = coroutineScope.launch {
            val result = try {
                mutations.cancelSale(command)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                showCancellationFailure(session, ClientPackageCancellationFailure.SAVE_FAILED)
                return@launch
            }

            if (!isCurrent(session, packageId)) return@launch
            when (result) {
                is VelvitixTransactionResult.Committed -> {
                    // A null ledger entry is recorded through committedWithoutLedgerEntry, which
                    // later skips the history check in completeIfCanonical.
                    committedLedgerEntryId = result.value.ledgerEntry?.id
                    committedWithoutLedgerEntry = result.value.ledgerEntry == null
                    updateReady(session) {
                        it.copy(
                            operation = ClientPackageDetailOperation.AWAITING_REFRESH,
                            overlay = ClientPackageDetailOverlay.None,
                            cancellationFailure = null,
                        )
                    }
                    // Completes at once if the Ready state already holds a fresh CANCELLED read
                    // that lists the entry; otherwise it stays AWAITING_REFRESH until a later read
                    // qualifies.
                    completeIfCanonical(session)
                }
                is VelvitixTransactionResult.Failed ->
                    showCancellationFailure(session, ClientPackageCancellationFailure.SAVE_FAILED)
                is VelvitixTransactionResult.Rejected -> handleRejection(session, packageId, result.reason)
            }
        }
    }

    /**
     * Runs only from REFRESH_FAILED and one retry at a time; it shows AWAITING_REFRESH while the
     * coordinator rereads.
     */
    fun retryCommittedRefresh() {
        val packageId = activePackageId ?: return
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        if (ready.operation != ClientPackageDetailOperation.REFRESH_FAILED) return
        if (retryJob?.isActive == true) return
        publish(ready.copy(operation = ClientPackageDetailOperation.AWAITING_REFRESH))
        val session = sessionId
        retryJob = coroutineScope.launch {
            when (val result = retryCoordinator.retryClientPackageAndAwaitResult(packageId)) {
                is ClientPackageReadRetryResult.Ready -> {
                    if (!isCurrent(session, packageId)) return@launch
                    // A successful reread is shown as fresh and then checked for completion, just
                    // as a Ready emission from readState would be.
                    showProjection(result.content, isFresh = true)
                    completeIfCanonical(session)
                }
                // These outcomes go back to REFRESH_FAILED; showRefreshFailed checks only the
                // session number, not the package id.
                ClientPackageReadRetryResult.Failed,
                ClientPackageReadRetryResult.NotFound,
                -> showRefreshFailed(session)
            }
        }
    }

    /**
     * Returns true only when the session was cleared, together with its saved snapshot, so the
     * caller may close the route.
     */
    fun requestDismiss(packageId: UUID): Boolean {
        if (activePackageId != packageId) return false
        if (isRouteDismissBlocked(packageId)) return false
        clearSession()
        return true
    }

    /**
     * Clears the session, so a second call returns false because no package is active any more.
     */
    fun consumeCompletion(packageId: UUID): Boolean {
        if (activePackageId != packageId) return false
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return false
        if (ready.completedPackageId != packageId) return false
        clearSession()
        return true
    }

    /**
     * readState is shared across packages, so every branch first checks that the emission belongs
     * to this session's package.
     */
    private fun handleReadState(
        session: Long,
        packageId: UUID,
        value: ClientPackageReadUiState,
    ) {
        if (!isCurrent(session, packageId)) return
        when (value) {
            ClientPackageReadUiState.Inactive -> Unit
            is ClientPackageReadUiState.Loading -> {
                if (value.packageId == packageId) showLoadingOrStale(packageId)
            }
            is ClientPackageReadUiState.Ready -> if (value.content.clientPackage.id == packageId) {
                showProjection(value.content, isFresh = true)
                completeIfCanonical(session)
                // Only a fresh Ready or a NotFound ends reconciliation of a restored attempt.
                if (session == sessionId) isReconcilingRestoredAttempt = false
            }
            is ClientPackageReadUiState.Refreshing -> if (value.previous.clientPackage.id == packageId) {
                showProjection(value.previous, isFresh = false)
            }
            is ClientPackageReadUiState.Failed -> if (value.packageId == packageId) {
                val previous = value.previous
                if (previous == null) {
                    // With no previous content there is nothing to keep on screen, so a load error
                    // replaces whatever was shown.
                    mutableState.value = ClientPackageDetailUiState.LoadFailed(
                        packageId = packageId,
                        failure = value.failure.toDetailFailure(),
                    )
                    return
                }
                showProjection(previous, isFresh = false)
                // After a recorded commit, a failed refresh must be retried through
                // retryCommittedRefresh, not treated as an ordinary stale read.
                if (committedLedgerEntryId != null || committedWithoutLedgerEntry) showRefreshFailed(session)
            }
            is ClientPackageReadUiState.NotFound -> if (value.packageId == packageId) {
                // Missing before any commit means a plain not-found load error; after a commit it
                // becomes REFRESH_FAILED, which acts only if the state is Ready.
                if (committedLedgerEntryId == null && !committedWithoutLedgerEntry) {
                    mutableState.value = ClientPackageDetailUiState.LoadFailed(
                        packageId = packageId,
                        failure = ClientPackageDetailLoadFailure.NOT_FOUND,
                    )
                } else {
                    showRefreshFailed(session)
                }
                isReconcilingRestoredAttempt = false
            }
        }
    }

    /**
     * An existing Ready screen keeps its content but is marked stale, which disables both confirm
     * actions until a fresh read arrives.
     */
    private fun showLoadingOrStale(packageId: UUID) {
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready
        mutableState.value = if (ready == null) {
            ClientPackageDetailUiState.Loading(packageId)
        } else {
            ready.copy(isReadFresh = false)
        }
    }

    /**
     * Operation, failures and completion carry over from the current Ready state; coming from
     * Loading or LoadFailed they start as IDLE with no failures.
     */
    private fun showProjection(
        content: ClientPackageDetailProjection,
        isFresh: Boolean,
    ) {
        val current = mutableState.value as? ClientPackageDetailUiState.Ready
        publish(
            ClientPackageDetailUiState.Ready(
                content = content,
                isReadFresh = isFresh,
                operation = current?.operation ?: ClientPackageDetailOperation.IDLE,
                overlay = resolveOverlay(current?.overlay, content, isFresh),
                cancellationFailure = current?.cancellationFailure,
                priorUsedUnitsFailure = current?.priorUsedUnitsFailure,
                completedPackageId = current?.completedPackageId,
            ),
        )
    }

    private fun resolveOverlay(
        current: ClientPackageDetailOverlay?,
        content: ClientPackageDetailProjection,
        isFresh: Boolean,
    ): ClientPackageDetailOverlay {
        // The restored draft is used up by the first projection, fresh or stale.
        val restored = restoredPriorUsedUnitsDraft
        restoredPriorUsedUnitsDraft = null
        // A stale projection closes any overlay, including the cancellation confirmation.
        if (!isFresh) return closedPriorUsedUnitsEditor()
        return when (current) {
            // The confirmation survives a fresh read only while cancellation is still Available.
            ClientPackageDetailOverlay.CancellationConfirmation ->
                if (content.saleCancellation is ClientPackageSaleCancellationState.Available) current
                else ClientPackageDetailOverlay.None
            is ClientPackageDetailOverlay.PriorUsedUnitsEditor ->
                priorUsedUnitsEditorOrNone(content, current.draft)
            ClientPackageDetailOverlay.None -> closedPriorUsedUnitsEditor()
            // No current Ready state means the first projection after activate, which reopens the
            // editor with the restored draft: a restored 7 with total 5 opens at 5 and saves 5.
            null -> priorUsedUnitsEditorOrNone(content, restored)
        }
    }

    /**
     * Called while building states that close the editor; it drops the draft and persists only
     * when a draft existed, which saves redundant writes.
     */
    private fun closedPriorUsedUnitsEditor(): ClientPackageDetailOverlay {
        if (priorUsedUnitsDraft != null) {
            priorUsedUnitsDraft = null
            persist()
        }
        return ClientPackageDetailOverlay.None
    }

    private fun priorUsedUnitsEditorOrNone(
        content: ClientPackageDetailProjection,
        draft: Int?,
    ): ClientPackageDetailOverlay {
        // The editor stays open only with a draft and an Available prior-units state; the clamped
        // draft is persisted only when it changed.
        if (draft == null) return closedPriorUsedUnitsEditor()
        val prior = content.priorUsedUnits as? ClientPackagePriorUsedUnitsState.Available
            ?: return closedPriorUsedUnitsEditor()
        val bounded = draft.coerceIn(0, prior.totalUnits)
        if (bounded != priorUsedUnitsDraft) {
            priorUsedUnitsDraft = bounded
            persist()
        }
        return ClientPackageDetailOverlay.PriorUsedUnitsEditor(bounded)
    }

    // Marks the session completed once a fresh read shows the package cancelled
    // and, if a ledger entry was committed, that entry is part of the package history.
    private fun completeIfCanonical(session: Long) {
        if (session != sessionId) return
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        if (!ready.isReadFresh || ready.content.clientPackage.status != ClientPackageStatus.CANCELLED) return
        val committedId = committedLedgerEntryId
        // With no recorded commit, a fresh CANCELLED read still completes if a write was
        // attempted, for example after a restore whose result was lost; a package already
        // cancelled without any attempt never auto-completes.
        val writeRequiresConfirmation = committedId != null || committedWithoutLedgerEntry
        if (!writeRequiresConfirmation && !hasAttemptedWrite) return
        // With a committed entry id, completion waits until the read's history lists it: if entry
        // X is missing, AWAITING_REFRESH stays until a later read includes X.
        if (
            writeRequiresConfirmation &&
            committedId != null &&
            committedId !in ready.content.packageLedgerEntryIds
        ) return
        publish(
            ready.copy(
                operation = ClientPackageDetailOperation.IDLE,
                overlay = ClientPackageDetailOverlay.None,
                cancellationFailure = null,
                completedPackageId = ready.packageId,
            ),
        )
    }

    private fun handleRejection(
        session: Long,
        packageId: UUID,
        rejection: ClientPackageMutationRejection,
    ) {
        when (rejection) {
            ClientPackageMutationRejection.PackageNotFound ->
                mutableState.value = ClientPackageDetailUiState.LoadFailed(
                    packageId,
                    ClientPackageDetailLoadFailure.NOT_FOUND,
                )
            // A new id and no pending command make the next confirm build a fresh command;
            // clearing the attempt flag stops a CANCELLED read from completing on this failed
            // write.
            ClientPackageMutationRejection.LedgerEntryIdConflict -> {
                reversalEntryId = mutations.newLedgerEntryId()
                pendingCommand = null
                hasAttemptedWrite = false
                persist()
                showCancellationFailure(session, ClientPackageCancellationFailure.SAVE_FAILED)
            }
            ClientPackageMutationRejection.PackageAlreadyCancelled,
            ClientPackageMutationRejection.PackageHasUsages,
            ClientPackageMutationRejection.PackageChargeMissing,
            ClientPackageMutationRejection.MultiplePackageCharges,
            ClientPackageMutationRejection.InconsistentPackageHistory,
            ClientPackageMutationRejection.InconsistentLedgerHistory,
            ClientPackageMutationRejection.ArithmeticOverflow,
            -> {
                // The package changed underneath, so a reread is requested to show its current
                // state.
                showCancellationFailure(session, ClientPackageCancellationFailure.PACKAGE_CHANGED)
                retryRead()
            }
            ClientPackageMutationRejection.InvalidPackageData,
            ClientPackageMutationRejection.ClientNotFound,
            ClientPackageMutationRejection.ClientArchived,
            ClientPackageMutationRejection.PackageIdConflict,
            ClientPackageMutationRejection.InvalidValidityRange,
            ClientPackageMutationRejection.UsageOutsideValidity,
            ClientPackageMutationRejection.InvalidPriorUsedUnits,
            -> showCancellationFailure(session, ClientPackageCancellationFailure.SAVE_FAILED)
        }
    }

    /**
     * Four rejections mean the package changed and trigger a reread; every other rejection shows
     * SAVE_FAILED.
     */
    private fun handlePriorUsedUnitsRejection(
        session: Long,
        packageId: UUID,
        rejection: ClientPackageMutationRejection,
    ) {
        when (rejection) {
            ClientPackageMutationRejection.PackageNotFound ->
                mutableState.value = ClientPackageDetailUiState.LoadFailed(
                    packageId,
                    ClientPackageDetailLoadFailure.NOT_FOUND,
                )
            ClientPackageMutationRejection.PackageHasUsages,
            ClientPackageMutationRejection.PackageAlreadyCancelled,
            ClientPackageMutationRejection.InvalidPriorUsedUnits,
            ClientPackageMutationRejection.InconsistentPackageHistory,
            -> {
                showPriorUsedUnitsFailure(session, ClientPackagePriorUsedUnitsFailure.PACKAGE_CHANGED)
                retryRead()
            }
            else -> showPriorUsedUnitsFailure(session, ClientPackagePriorUsedUnitsFailure.SAVE_FAILED)
        }
    }

    private fun showPriorUsedUnitsFailure(
        session: Long,
        failure: ClientPackagePriorUsedUnitsFailure,
    ) {
        // updateReady changes only a Ready state of the same session; the failure closes the
        // editor and drops its draft.
        updateReady(session) {
            it.copy(
                operation = ClientPackageDetailOperation.IDLE,
                overlay = closedPriorUsedUnitsEditor(),
                priorUsedUnitsFailure = failure,
            )
        }
    }

    private fun showCancellationFailure(
        session: Long,
        failure: ClientPackageCancellationFailure,
    ) {
        // pendingCommand is kept, so confirming again resends the same reversalEntryId.
        updateReady(session) {
            it.copy(
                operation = ClientPackageDetailOperation.IDLE,
                overlay = ClientPackageDetailOverlay.None,
                cancellationFailure = failure,
            )
        }
    }

    private fun showRefreshFailed(session: Long) {
        updateReady(session) {
            // Also marking the read stale keeps both confirm actions disabled until
            // retryCommittedRefresh succeeds.
            it.copy(
                operation = ClientPackageDetailOperation.REFRESH_FAILED,
                overlay = ClientPackageDetailOverlay.None,
                isReadFresh = false,
            )
        }
    }

    /**
     * Jobs are cancelled before sessionId moves on, so in-flight work is stopped and any late
     * result fails the session check. Saved state is kept here, because activate restores it next.
     */
    private fun beginSession(packageId: UUID) {
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        sessionId = Math.incrementExact(sessionId)
        activePackageId = packageId
        reversalEntryId = null
        hasAttemptedWrite = false
        pendingCommand = null
        committedLedgerEntryId = null
        committedWithoutLedgerEntry = false
        isReconcilingRestoredAttempt = false
        priorUsedUnitsDraft = null
        restoredPriorUsedUnitsDraft = null
    }

    /**
     * Unlike beginSession this also wipes saved state and publishes Inactive; bumping sessionId
     * drops callbacks that run after cancellation.
     */
    private fun clearSession() {
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        activePackageId = null
        reversalEntryId = null
        hasAttemptedWrite = false
        pendingCommand = null
        committedLedgerEntryId = null
        committedWithoutLedgerEntry = false
        isReconcilingRestoredAttempt = false
        priorUsedUnitsDraft = null
        restoredPriorUsedUnitsDraft = null
        sessionId = Math.incrementExact(sessionId)
        savedState.clear()
        mutableState.value = ClientPackageDetailUiState.Inactive
    }

    /**
     * The return inside the argument skips the whole save while no package or reversal id is set,
     * so nothing is stored before activate assigns both.
     */
    private fun persist() {
        savedState.save(
            ClientPackageDetailSavedSnapshot(
                packageId = activePackageId ?: return,
                reversalEntryId = reversalEntryId ?: return,
                hasAttemptedWrite = hasAttemptedWrite,
                priorUsedUnitsDraft = priorUsedUnitsDraft,
            ),
        )
    }

    private fun isCurrent(session: Long, packageId: UUID): Boolean =
        session == sessionId && activePackageId == packageId

    private fun publish(value: ClientPackageDetailUiState.Ready) {
        mutableState.value = value
    }

    /**
     * Loading, LoadFailed and Inactive are left untouched, so a result that lands in those states
     * is not shown.
     */
    private fun updateReady(
        expectedSession: Long,
        transform: (ClientPackageDetailUiState.Ready) -> ClientPackageDetailUiState.Ready,
    ) {
        if (expectedSession != sessionId) return
        val ready = mutableState.value as? ClientPackageDetailUiState.Ready ?: return
        publish(transform(ready))
    }
}
