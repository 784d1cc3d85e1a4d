/*
 * Drives the ledger entry detail screen for one route entry at a time. It follows a shared
 * accounting read flow, turns matching projections into Ready, Loading or LoadFailed states, and
 * runs amount corrections and reversals through the mutator. A session counter and the active
 * route id fence every coroutine, so results from a replaced or dismissed session are dropped. A
 * started write is kept as a pending intent and becomes a committed intent once the mutator
 * commits it. It is settled only when a later projection contains the new entry. Every Ready
 * change goes through publish, which mirrors the intent or open correction draft into the saved
 * state so that activate can restore it later.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.feature.accounting.data.ClientLedgerMutationCommit
import app.velvitix.feature.accounting.data.ClientLedgerMutationRejection
import app.velvitix.feature.accounting.data.ClientLedgerMutator
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.accounting.domain.ReverseLedgerEntryCommand
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Rebuilds the pending mutation from a saved snapshot; null when no write was attempted or data is incomplete.
private fun LedgerEntryDetailSavedSnapshot.toIntentOrNull(): LedgerMutationIntent? {
    // A snapshot saved only for an open editor draft has no attempted write and no operation id,
    // so there is nothing to reconcile.
    if (!hasAttemptedWrite) {
        return null
    }
    val operationEntryId = operationEntryId ?: return null
    return when (action) {
        // A correction snapshot without a stored corrected amount yields null rather than a
        // command with a guessed amount.
        LedgerEntrySavedAction.CORRECTION -> correctedAmountMinor?.let { correctedAmountMinor ->
            LedgerMutationIntent.Correction(
                CorrectLedgerAmountCommand(
                    operationEntryId,
                    targetEntryId,
                    expectedEffectiveBalanceDeltaMinor,
                    correctedAmountMinor,
                ),
            )
        }
        LedgerEntrySavedAction.REVERSAL -> LedgerMutationIntent.Reversal(
            ReverseLedgerEntryCommand(
                operationEntryId,
                targetEntryId,
                expectedEffectiveBalanceDeltaMinor,
            ),
        )
    }
}

/**
 * Folds shared read failures into detail load failures, and both ledger-specific read failures
 * collapse to LEDGER_READ. Because the when is used as an expression, a new read failure won't
 * compile until it is mapped here.
 */
private fun ClientAccountingReadFailure.toLedgerLoadFailure(): LedgerEntryDetailLoadFailure {
    return when (this) {
        ClientAccountingReadFailure.INVALID_STORED_DATA -> LedgerEntryDetailLoadFailure.INVALID_STORED_DATA
        ClientAccountingReadFailure.DATABASE_READ -> LedgerEntryDetailLoadFailure.DATABASE_READ
        ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA,
        ClientAccountingReadFailure.LEDGER_DATABASE_READ,
        -> LedgerEntryDetailLoadFailure.LEDGER_READ
        ClientAccountingReadFailure.DEVICE_SETTINGS_READ -> LedgerEntryDetailLoadFailure.DEVICE_SETTINGS_READ
    }
}

/**
 * Coordinates focused ledger detail read, correction and reversal transitions.
 */
internal class LedgerEntryDetailStateHolder(
    private val readState: StateFlow<ClientAccountingReadUiState>,
    private val retryRead: () -> Unit,
    private val retryCoordinator: ClientAccountingReadRetryCoordinator,
    private val mutations: ClientLedgerMutator,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val savedState: LedgerEntryDetailSavedState = EmptyLedgerEntryDetailSavedState,
) {
    private val mutableState = MutableStateFlow<LedgerEntryDetailUiState>(LedgerEntryDetailUiState.Inactive)
    val state: StateFlow<LedgerEntryDetailUiState> = mutableState.asStateFlow()

    private var readJob: Job? = null
    private var mutationJob: Job? = null
    /**
     * activate and requestDismiss bump this counter through beginSession and clearSession.
     * Coroutines capture it and compare it through isCurrent before touching state.
     * Math.incrementExact throws ArithmeticException rather than wrapping past Long.MAX_VALUE.
     */
    private var sessionId = 0L
    private var activeRouteEntryId: UUID? = null
    private var activeZoneId: ZoneId? = null
    /**
     * Restored on activate, consumed by the first projection shown in the session, then cleared.
     */
    private var restoredSnapshot: LedgerEntryDetailSavedSnapshot? = null
    /**
     * A write that has started but is not yet committed, or that was rebuilt from a snapshot. It
     * is kept after a plain save failure so a retry can reuse its new entry id.
     */
    private var pendingIntent: LedgerMutationIntent? = null
    /**
     * A write the mutator reported as committed. It is held until a projection shows the new
     * entry, and while it is set, persist saves it in preference to pendingIntent.
     */
    private var committedIntent: LedgerMutationIntent? = null
    /**
     * retryCommittedRefresh refuses to start a second retry while this job is active.
     */
    private var retryJob: Job? = null

    /**
     * Re-activating the same route while its read is still collecting does nothing. Otherwise the
     * old session is torn down and the snapshot is restored. The saved state itself is not
     * cleared, so a write attempted before the holder was recreated can still be reconciled.
     */
    fun activate(routeEntryId: UUID) {
        if (activeRouteEntryId == routeEntryId && readJob?.isActive == true) return
        beginSession(routeEntryId)
        restoredSnapshot = savedState.restore(routeEntryId)
        // A zone lookup failure ends activation with DEVICE_SETTINGS_READ and no read job, so
        // retryLoad calls activate again for that failure.
        val zoneId = try {
            zoneIdProvider.currentZoneId()
        } catch (e: Exception) {
            mutableState.value = LedgerEntryDetailUiState.LoadFailed(routeEntryId, LedgerEntryDetailLoadFailure.DEVICE_SETTINGS_READ)
            return
        }
        activeZoneId = zoneId
        mutableState.value = LedgerEntryDetailUiState.Loading(routeEntryId)
        // The session is captured before launch, so emissions that reach an older collector after
        // a new session starts are ignored by handleReadState.
        val session = sessionId
        readJob = coroutineScope.launch {
            readState.collect { read -> handleReadState(session, routeEntryId, read) }
        }
    }

    /**
     * For load failures other than device settings, the screen shows Loading again and the shared
     * read is retried, and the existing collector picks up the result. From a Ready state only the
     * read is retried, without changing the screen.
     */
    fun retryLoad() {
        val routeEntryId = activeRouteEntryId ?: return
        val loadFailed = mutableState.value as? LedgerEntryDetailUiState.LoadFailed
        if (loadFailed?.failure == LedgerEntryDetailLoadFailure.DEVICE_SETTINGS_READ) {
            activate(routeEntryId)
            return
        }
        if (mutableState.value is LedgerEntryDetailUiState.LoadFailed) {
            mutableState.value = LedgerEntryDetailUiState.Loading(routeEntryId)
        }
        retryRead()
    }

    /**
     * Opens the editor prefilled with the entry's current amount, formatted as rubles. It requires
     * a Ready state that has a current amount and allows correction.
     */
    fun openAmountCorrection() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        val originalAmount = current.detail.actions.correctedAmountMinor ?: return
        if (!current.canCorrectAmount) return
        // A pending correction survives reopening the editor so that saving the same amount again
        // can reuse its entry id; any other pending intent is dropped.
        if (pendingIntent !is LedgerMutationIntent.Correction) pendingIntent = null
        publish(
            current.copy(
                overlay = LedgerEntryDetailOverlay.CorrectionEditor(
                    amountText = MoneyInputText.rubles(originalAmount),
                ),
                validation = null,
            ),
        )
    }

    fun updateCorrectionAmount(value: String) {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        val editor = current.overlay as? LedgerEntryDetailOverlay.CorrectionEditor ?: return
        // Identical text is ignored, which also keeps a pending correction and avoids a redundant
        // publish and save.
        if (!current.acceptsCorrectionInput || editor.amountText == value) return
        // Any real edit drops the pending correction, so the next save builds a fresh command with
        // a new entry id.
        if (pendingIntent is LedgerMutationIntent.Correction) pendingIntent = null
        publish(
            current.copy(
                overlay = editor.copy(amountText = value),
                validation = null,
            ),
        )
    }

    /**
     * Checks run in order: correction availability, parsing, unchanged amount, then target
     * presence. Each failure publishes a validation and leaves the editor open without writing.
     */
    fun saveAmountCorrection() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        val editor = current.overlay as? LedgerEntryDetailOverlay.CorrectionEditor ?: return
        if (!current.acceptsCorrectionInput) return
        if (!current.detail.actions.canCorrectAmount) {
            publish(current.copy(validation = LedgerEntryDetailValidation.CORRECTION_UNAVAILABLE))
            return
        }
        // Zero is accepted only when the Ready state allows a zero correction; otherwise the
        // amount must be positive.
        val parsed = MoneyInputParser.parseRublesMinorResult(
            text = editor.amountText,
            policy = if (current.correctionAllowsZero) MoneyInputPolicy.NON_NEGATIVE else MoneyInputPolicy.POSITIVE,
        )
        val amountMinor = when (parsed) {
            is MoneyInputParseResult.Success -> parsed.amountMinor
            is MoneyInputParseResult.Failure -> {
                publish(current.copy(validation = LedgerEntryDetailValidation.INVALID_AMOUNT))
                return
            }
        }
        val currentAmount = current.detail.actions.correctedAmountMinor
        if (amountMinor == currentAmount) {
            publish(current.copy(validation = LedgerEntryDetailValidation.UNCHANGED_AMOUNT))
            return
        }
        val target = current.detail.actions.targetState ?: run {
            publish(current.copy(validation = LedgerEntryDetailValidation.CORRECTION_UNAVAILABLE))
            return
        }
        // Example: a save of amount 150000 against target T with expected delta D fails and stays
        // pending. Saving the same draft again passes all three checks and resends the same entry
        // id. Saving 160000 creates a new command with a new id.
        val reusable = (pendingIntent as? LedgerMutationIntent.Correction)?.command?.takeIf {
            it.targetEntryId == target.target.id &&
                it.expectedEffectiveBalanceDeltaMinor == target.effectiveBalanceDeltaMinor &&
                it.correctedAmountMinor == amountMinor
        }
        val command = reusable ?: CorrectLedgerAmountCommand(
            entryId = mutations.newEntryId(),
            targetEntryId = target.target.id,
            expectedEffectiveBalanceDeltaMinor = target.effectiveBalanceDeltaMinor,
            correctedAmountMinor = amountMinor,
        )
        val intent = LedgerMutationIntent.Correction(command)
        // The intent is stored before publish so that persist records it with hasAttemptedWrite
        // set, which lets a recreated holder reconcile the write.
        pendingIntent = intent
        publish(current.copy(operation = LedgerEntryDetailOperation.Saving, validation = null))
        launchMutation(intent) { mutations.correctAmount(command) }
    }

    /**
     * Only a pending reversal is kept, so a reversal that failed to save can be confirmed again
     * with the same entry id.
     */
    fun openReversalConfirmation() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        if (!current.canReverse) return
        if (pendingIntent !is LedgerMutationIntent.Reversal) pendingIntent = null
        publish(current.copy(overlay = LedgerEntryDetailOverlay.ReversalConfirmation, validation = null))
    }

    fun confirmReversal() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        // Confirming needs the confirmation overlay, acceptsActions and an entry that can be
        // reversed; otherwise the call is silently ignored.
        if (current.overlay != LedgerEntryDetailOverlay.ReversalConfirmation || !current.acceptsActions ||
            !current.detail.actions.canReverse
        ) return
        val target = current.detail.actions.targetState ?: return
        // Reuse requires the same target and expected balance delta, and a changed delta produces
        // a new command with a new entry id.
        val reusable = (pendingIntent as? LedgerMutationIntent.Reversal)?.command?.takeIf {
            it.targetEntryId == target.target.id &&
                it.expectedEffectiveBalanceDeltaMinor == target.effectiveBalanceDeltaMinor
        }
        val command = reusable ?: ReverseLedgerEntryCommand(
            entryId = mutations.newEntryId(),
            targetEntryId = target.target.id,
            expectedEffectiveBalanceDeltaMinor = target.effectiveBalanceDeltaMinor,
        )
        val intent = LedgerMutationIntent.Reversal(command)
        pendingIntent = intent
        // The confirmation overlay stays open while saving. A commit closes it and a failure
        // replaces it.
        publish(current.copy(operation = LedgerEntryDetailOperation.Saving))
        launchMutation(intent) { mutations.reverse(command) }
    }

    /**
     * Dismissing is blocked while a write or its refresh is in flight. Closing the correction
     * editor drops the pending correction, while closing the reversal confirmation or a failure
     * overlay keeps a pending reversal. With no intent left and no editor open, persist then
     * clears the saved state.
     */
    fun dismissOverlay() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        if (current.operation == LedgerEntryDetailOperation.Saving ||
            current.operation == LedgerEntryDetailOperation.AwaitingRefresh ||
            current.overlay == LedgerEntryDetailOverlay.None
        ) return
        if (current.overlay is LedgerEntryDetailOverlay.CorrectionEditor) pendingIntent = null
        publish(current.copy(overlay = LedgerEntryDetailOverlay.None, validation = null))
    }

    /**
     * Runs only from RefreshFailed with a committed intent, and never while a retry is already
     * running. It shows AwaitingRefresh, asks the retry coordinator for a fresh projection, and
     * lets showProjection settle the intent.
     */
    fun retryCommittedRefresh() {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        committedIntent ?: return
        val routeEntryId = activeRouteEntryId ?: return
        if (current.operation != LedgerEntryDetailOperation.RefreshFailed || retryJob?.isActive == true) return
        publish(current.copy(operation = LedgerEntryDetailOperation.AwaitingRefresh))
        val request = ClientAccountingRequest.LedgerEntry(routeEntryId)
        val session = sessionId
        retryJob = coroutineScope.launch {
            when (val result = retryCoordinator.retryClientAccountingAndAwaitResult(request)) {
                is ClientAccountingReadRetryResult.Ready -> {
                    // The session is checked again after suspension because the screen may have
                    // been dismissed or reactivated in the meantime.
                    if (!isCurrent(session, routeEntryId)) return@launch
                    showProjection(result.content, fresh = true)
                    // If the state is still AwaitingRefresh after the projection is shown, the new
                    // entry was absent and the committed intent is unresolved, so the failure is
                    // shown again.
                    if ((mutableState.value as? LedgerEntryDetailUiState.Ready)?.operation ==
                        LedgerEntryDetailOperation.AwaitingRefresh
                    ) {
                        showRefreshFailed(session, routeEntryId)
                    }
                }
                ClientAccountingReadRetryResult.Failed,
                ClientAccountingReadRetryResult.NotFound,
                -> showRefreshFailed(session, routeEntryId)
            }
        }
    }

    /**
     * Returns true only when this route can close: no save or refresh in flight and no overlay
     * open. An open overlay is closed instead and the dismissal refused, so one back step closes
     * the overlay and a second closes the screen.
     */
    fun requestDismiss(routeEntryId: UUID): Boolean {
        if (activeRouteEntryId != routeEntryId) return false
        val operation = (mutableState.value as? LedgerEntryDetailUiState.Ready)?.operation
        if (operation == LedgerEntryDetailOperation.Saving ||
            operation == LedgerEntryDetailOperation.AwaitingRefresh
        ) return false
        val overlay = (mutableState.value as? LedgerEntryDetailUiState.Ready)?.overlay
        if (overlay != null && overlay != LedgerEntryDetailOverlay.None) {
            dismissOverlay()
            return false
        }
        // Unlike beginSession, closing also wipes the saved snapshot.
        clearSession()
        return true
    }

    private fun launchMutation(
        intent: LedgerMutationIntent,
        block: suspend () -> VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>,
    ) {
        // Both callers run only from a Ready state, and Ready is only published while a route is
        // active.
        val routeEntryId = checkNotNull(activeRouteEntryId)
        val session = sessionId
        // The mutation result is applied only if the captured session and route are still current
        // when it arrives.
        mutationJob = coroutineScope.launch {
            handleMutationResult(session, routeEntryId, intent, block())
        }
    }

    /**
     * Cancels every job and bumps the session so late results are dropped. It leaves savedState
     * untouched so activate can restore from it.
     */
    private fun beginSession(routeEntryId: UUID) {
        readJob?.cancel(); mutationJob?.cancel(); retryJob?.cancel()
        readJob = null; mutationJob = null; retryJob = null
        sessionId = Math.incrementExact(sessionId)
        activeRouteEntryId = routeEntryId
        activeZoneId = null
        restoredSnapshot = null; pendingIntent = null; committedIntent = null
    }

    /**
     * Each branch acts only when the read concerns this route's ledger entry request; reads for
     * other requests are ignored.
     */
    private fun handleReadState(session: Long, routeEntryId: UUID, read: ClientAccountingReadUiState) {
        if (!isCurrent(session, routeEntryId)) return
        val request = ClientAccountingRequest.LedgerEntry(routeEntryId)
        when (read) {
            ClientAccountingReadUiState.Inactive -> Unit
            is ClientAccountingReadUiState.Loading -> if (read.request == request) showLoadingOrStale(routeEntryId)
            is ClientAccountingReadUiState.Ready -> if (read.content.request == request) showProjection(read.content, true)
            is ClientAccountingReadUiState.Refreshing -> if (read.previous.request == request) showProjection(read.previous, false)
            is ClientAccountingReadUiState.Failed -> if (read.request == request) {
                // On a failed read, the last known projection, taken from the read or from the
                // screen, is kept as stale content instead of replacing the screen with an error.
                val projection = read.previous ?: (mutableState.value as? LedgerEntryDetailUiState.Ready)?.content
                if (projection != null) {
                    showProjection(projection, false)
                    val ready = mutableState.value as? LedgerEntryDetailUiState.Ready
                    // A read failure during AwaitingRefresh becomes RefreshFailed, which enables
                    // retryCommittedRefresh.
                    if (ready?.operation == LedgerEntryDetailOperation.AwaitingRefresh) {
                        publish(ready.copy(operation = LedgerEntryDetailOperation.RefreshFailed))
                    }
                }
                else mutableState.value = LedgerEntryDetailUiState.LoadFailed(routeEntryId, read.failure.toLedgerLoadFailure())
            }
            is ClientAccountingReadUiState.NotFound -> if (read.request == request) {
                // NotFound during AwaitingRefresh keeps the shown content, marked stale with
                // RefreshFailed. In any other state it replaces the screen with a NOT_FOUND load
                // failure, even when the screen is Ready.
                val ready = mutableState.value as? LedgerEntryDetailUiState.Ready
                if (ready?.operation == LedgerEntryDetailOperation.AwaitingRefresh) {
                    publish(ready.copy(isReadFresh = false, operation = LedgerEntryDetailOperation.RefreshFailed))
                } else {
                    mutableState.value = LedgerEntryDetailUiState.LoadFailed(routeEntryId, LedgerEntryDetailLoadFailure.NOT_FOUND)
                }
            }
        }
    }

    /**
     * A reload while content is shown keeps the Ready content and only marks it stale; Loading
     * appears only when nothing is on screen yet.
     */
    private fun showLoadingOrStale(routeEntryId: UUID) {
        mutableState.value = (mutableState.value as? LedgerEntryDetailUiState.Ready)
            ?.copy(isReadFresh = false)
            ?: LedgerEntryDetailUiState.Loading(routeEntryId)
    }

    /**
     * Ignores projections for other requests and projections without ledger detail, then tries to
     * settle the committed or pending intent.
     */
    private fun showProjection(content: ClientAccountingProjection, fresh: Boolean) {
        val routeEntryId = activeRouteEntryId ?: return
        if (content.request != ClientAccountingRequest.LedgerEntry(routeEntryId)) return
        val detail = content.ledgerEntryDetail ?: return
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready
        var state = current?.copy(content = content, isReadFresh = fresh)
            ?: LedgerEntryDetailUiState.Ready(content, checkNotNull(activeZoneId), fresh)
        // Restoration applies only to the first Ready of a session. The editor reopens with the
        // saved text only when the snapshot is a correction of this detail's primary entry, but
        // the pending intent is rebuilt either way.
        if (current == null) {
            restoredSnapshot?.let { restored ->
                if (restored.action == LedgerEntrySavedAction.CORRECTION &&
                    restored.targetEntryId == detail.item.primaryEntry.id
                ) {
                    state = state.copy(overlay = LedgerEntryDetailOverlay.CorrectionEditor(restored.amountText))
                }
                pendingIntent = restored.toIntentOrNull()
            }
        }
        (committedIntent ?: pendingIntent)?.let { intent ->
            val corrected = content.ledgerEntriesById[intent.entryId]
            val target = content.ledgerEntriesById[intent.targetEntryId]
            // There are three outcomes. If the new entry and the target are both present and
            // match, the write is settled. If the new entry is present but doesn't match, or the
            // target is gone, UNAVAILABLE is shown. If the new entry is absent, the operation and
            // intents stay as they are for a later projection.
            when {
                corrected != null && target != null && intent.matches(corrected, target) -> {
                    pendingIntent = null
                    committedIntent = null
                    savedState.clear()
                    state = state.copy(
                        operation = LedgerEntryDetailOperation.Idle,
                        overlay = LedgerEntryDetailOverlay.None,
                        validation = null,
                    )
                }
                corrected != null -> {
                    pendingIntent = null
                    committedIntent = null
                    savedState.clear()
                    state = state.copy(
                        operation = LedgerEntryDetailOperation.Idle,
                        overlay = LedgerEntryDetailOverlay.MutationFailure(LedgerEntryMutationFailure.UNAVAILABLE),
                        validation = null,
                    )
                }
            }
        }
        // Cleared after publishing so that later projections in this session never reapply it.
        publish(state)
        restoredSnapshot = null
    }

    private fun handleMutationResult(
        session: Long,
        routeEntryId: UUID,
        intent: LedgerMutationIntent,
        result: VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>,
    ) {
        // Results from a superseded session, or arriving when the screen is no longer Ready, are
        // dropped.
        if (!isCurrent(session, routeEntryId)) return
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        // The target is looked up in the content on screen when the result arrives, not when the
        // write started.
        val original = current.content.ledgerEntriesById[intent.targetEntryId]
        // On a plain failure the pending intent is kept. A correction stays in the editor with
        // SAVE_FAILED, a reversal shows a SAVE_FAILED overlay, and a retry with the same values
        // reuses the entry id.
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                // A commit whose returned entry doesn't match the request, or whose target is
                // missing from the content, is treated as an entry id conflict, which also drops
                // the pending intent.
                if (original == null || !intent.matches(result.value.entry, original)) {
                    rejectIntent(current, intent, ClientLedgerMutationRejection.EntryIdConflict)
                    return
                }
                // Held so that later projections, or a refresh retry, can settle it once the new
                // entry appears.
                committedIntent = intent
                publish(
                    current.copy(
                        operation = LedgerEntryDetailOperation.AwaitingRefresh,
                        overlay = LedgerEntryDetailOverlay.None,
                        validation = null,
                    ),
                )
                // If the content on screen already holds the matching new entry, the write is
                // settled at once instead of waiting for the next read.
                val corrected = current.content.ledgerEntriesById[intent.entryId]
                if (corrected != null && intent.matches(corrected, original)) {
                    showProjection(current.content, current.isReadFresh)
                }
            }
            is VelvitixTransactionResult.Rejected -> rejectIntent(current, intent, result.reason)
            is VelvitixTransactionResult.Failed -> when (intent) {
                is LedgerMutationIntent.Correction -> publish(
                    current.copy(
                        operation = LedgerEntryDetailOperation.Idle,
                        validation = LedgerEntryDetailValidation.SAVE_FAILED,
                    ),
                )
                is LedgerMutationIntent.Reversal -> publish(
                    current.copy(
                        operation = LedgerEntryDetailOperation.Idle,
                        overlay = LedgerEntryDetailOverlay.MutationFailure(LedgerEntryMutationFailure.SAVE_FAILED),
                    ),
                )
            }
        }
    }

    /**
     * Only an entry id conflict discards the pending intent. Other rejections keep it, so resaving
     * the same values resends the same command. Any committed intent is dropped either way.
     */
    private fun rejectIntent(
        current: LedgerEntryDetailUiState.Ready,
        intent: LedgerMutationIntent,
        rejection: ClientLedgerMutationRejection,
    ) {
        if (rejection == ClientLedgerMutationRejection.EntryIdConflict) pendingIntent = null
        committedIntent = null
        when (intent) {
            is LedgerMutationIntent.Correction -> publish(
                current.copy(
                    operation = LedgerEntryDetailOperation.Idle,
                    validation = when (rejection) {
                        // Corrections map rejections onto editor validations, with every other
                        // reason becoming CORRECTION_UNAVAILABLE. Reversals show the UNAVAILABLE
                        // overlay instead.
                        ClientLedgerMutationRejection.InvalidAmount -> LedgerEntryDetailValidation.INVALID_AMOUNT
                        ClientLedgerMutationRejection.NoAmountChange -> LedgerEntryDetailValidation.UNCHANGED_AMOUNT
                        else -> LedgerEntryDetailValidation.CORRECTION_UNAVAILABLE
                    },
                ),
            )
            is LedgerMutationIntent.Reversal -> publish(
                current.copy(
                    operation = LedgerEntryDetailOperation.Idle,
                    overlay = LedgerEntryDetailOverlay.MutationFailure(LedgerEntryMutationFailure.UNAVAILABLE),
                ),
            )
        }
    }

    private fun showRefreshFailed(session: Long, routeEntryId: UUID) {
        // Does nothing if the session changed or the screen is no longer Ready.
        if (!isCurrent(session, routeEntryId)) return
        updateReady { it.copy(isReadFresh = false, operation = LedgerEntryDetailOperation.RefreshFailed) }
    }

    private fun updateReady(transform: (LedgerEntryDetailUiState.Ready) -> LedgerEntryDetailUiState.Ready) {
        val current = mutableState.value as? LedgerEntryDetailUiState.Ready ?: return
        publish(transform(current))
    }

    /**
     * Every Ready transition goes through here so that saved state follows the screen. Loading,
     * LoadFailed and Inactive are set directly and never touch saved state.
     */
    private fun publish(state: LedgerEntryDetailUiState.Ready) {
        mutableState.value = state
        persist(state)
    }

    /**
     * A committed intent wins over a pending one, and both intent kinds save hasAttemptedWrite as
     * true. Without an intent, an open editor saves a draft with no operation id, and any other
     * state clears the saved state.
     */
    private fun persist(state: LedgerEntryDetailUiState.Ready) {
        val routeEntryId = activeRouteEntryId ?: return
        // For a correction, the saved text is the editor's text if the editor is open, otherwise
        // the corrected amount formatted as rubles.
        when (val intent = committedIntent ?: pendingIntent) {
            is LedgerMutationIntent.Correction -> savedState.save(
                LedgerEntryDetailSavedSnapshot(
                    routeEntryId = routeEntryId,
                    operationEntryId = intent.entryId,
                    action = LedgerEntrySavedAction.CORRECTION,
                    targetEntryId = intent.targetEntryId,
                    expectedEffectiveBalanceDeltaMinor = intent.command.expectedEffectiveBalanceDeltaMinor,
                    correctedAmountMinor = intent.command.correctedAmountMinor,
                    amountText = (state.overlay as? LedgerEntryDetailOverlay.CorrectionEditor)?.amountText
                        ?: MoneyInputText.rubles(intent.command.correctedAmountMinor),
                    hasAttemptedWrite = true,
                ),
            )
            is LedgerMutationIntent.Reversal -> savedState.save(
                LedgerEntryDetailSavedSnapshot(
                    routeEntryId = routeEntryId,
                    operationEntryId = intent.entryId,
                    action = LedgerEntrySavedAction.REVERSAL,
                    targetEntryId = intent.targetEntryId,
                    expectedEffectiveBalanceDeltaMinor = intent.command.expectedEffectiveBalanceDeltaMinor,
                    correctedAmountMinor = null,
                    amountText = "",
                    hasAttemptedWrite = true,
                ),
            )
            else -> if (state.overlay is LedgerEntryDetailOverlay.CorrectionEditor) {
                // A draft whose detail has no target state is not saved; the saved state is
                // cleared instead.
                val target = state.detail.actions.targetState ?: run { savedState.clear(); return }
                savedState.save(
                    LedgerEntryDetailSavedSnapshot(
                        routeEntryId = routeEntryId,
                        operationEntryId = null,
                        action = LedgerEntrySavedAction.CORRECTION,
                        targetEntryId = target.target.id,
                        expectedEffectiveBalanceDeltaMinor = target.effectiveBalanceDeltaMinor,
                        correctedAmountMinor = null,
                        amountText = state.overlay.amountText,
                        hasAttemptedWrite = false,
                    ),
                )
            } else {
                savedState.clear()
            }
        }
    }

    /**
     * Ends the session for good: it cancels the jobs, bumps the session, forgets the route, clears
     * the saved snapshot and returns to Inactive.
     */
    private fun clearSession() {
        readJob?.cancel(); mutationJob?.cancel(); retryJob?.cancel()
        readJob = null; mutationJob = null; retryJob = null
        sessionId = Math.incrementExact(sessionId)
        activeRouteEntryId = null
        activeZoneId = null
        restoredSnapshot = null; pendingIntent = null; committedIntent = null
        savedState.clear()
        mutableState.value = LedgerEntryDetailUiState.Inactive
    }

    /**
     * Both the session number and the route must match. Matching only the route would accept
     * results from an earlier visit to the same entry.
     */
    private fun isCurrent(session: Long, routeEntryId: UUID): Boolean =
        sessionId == session && activeRouteEntryId == routeEntryId
}
