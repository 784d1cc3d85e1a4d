/*
 * Drives the detail screen for one routed expense and lets the user correct it or cancel it.
 * `activate` starts a numbered session, reads the time zone, and collects history read states into
 * `Loading`, `Ready` or `LoadFailed`. Editor and confirmation actions turn into correction or
 * cancellation commands that run on the coroutine scope through the mutator. Their results, and
 * the history reads that follow, are settled by `canonicalStatus`, which decides when an operation
 * is done or has lost to another change. Every `Ready` publish also saves the correction or
 * cancellation in progress to `savedState`, and the first `Ready` of a later session restores it.
 * Only `activate` can start a session; the other actions return without effect unless the current
 * state is `Ready` and in the expected overlay.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.ExpenseHistoryFailure
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.feature.expenses.data.ExpenseMutationCommit
import app.velvitix.feature.expenses.data.ExpenseMutationOutcome
import app.velvitix.feature.expenses.data.ExpenseMutationRejection
import app.velvitix.feature.expenses.data.ExpenseMutator
import app.velvitix.feature.expenses.domain.CancelExpenseCommand
import app.velvitix.feature.expenses.domain.CorrectExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every entry point reads `mutableState.value` and decides from that alone. The fields below are
 * plain vars with no locking. They are written both by the public actions and by coroutines
 * launched on `coroutineScope`, through `handleReadState` and `handleMutationResult`.
 */
class ExpenseDetailStateHolder(
    private val historyReadPresenter: ExpenseHistoryReadPresenter,
    private val mutations: ExpenseMutator,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val savedState: ExpenseDetailSavedState = EmptyExpenseDetailSavedState,
) : ExpenseDetailPresenter {
    /**
     * Starts `Inactive`. `clearSession` is the only code that sets it back to `Inactive`.
     */
    private val mutableState = MutableStateFlow<ExpenseDetailUiState>(
        ExpenseDetailUiState.Inactive
    )
    val state: StateFlow<ExpenseDetailUiState> = mutableState.asStateFlow()

    /**
     * Collects the history read flow for the current session. `beginSession` and `clearSession`
     * cancel it.
     */
    private var readJob: Job? = null
    /**
     * The write in flight, if any. It is cancelled together with `readJob` when the session ends
     * or restarts.
     */
    private var mutationJob: Job? = null
    /**
     * Bumped by `beginSession` and `clearSession` with `incrementExact`, which throws
     * `ArithmeticException` on overflow instead of wrapping. Launched coroutines capture it, and
     * `isCurrent` drops any callback whose captured value no longer matches.
     */
    private var sessionId = 0L
    /**
     * Null while inactive. It can differ from the terminal expense id of the history item: it is
     * what the item is looked up by, not the id that gets corrected or cancelled.
     */
    private var activeRouteExpenseId: UUID? = null
    /**
     * Set only after the zone read succeeds. `showIndex` needs it, through `checkNotNull`, when it
     * builds the first `Ready` of a session.
     */
    private var activeZoneId: ZoneId? = null
    /**
     * The terminal expense id captured when the editor opened. If `saveCorrection` finds the
     * terminal id has moved since, the correction is unavailable.
     */
    private var correctionTargetExpenseId: UUID? = null
    /**
     * Allocated once per editor opening and reused for every save of the same draft, so a repeated
     * save targets the same new expense. It is replaced after an ID conflict, or when the draft
     * changes after a write was attempted.
     */
    private var correctionReplacementExpenseId: UUID? = null
    /**
     * Mirrors the editor draft so that `persist` can save it without reading the overlay.
     */
    private var correctionDraft: ExpenseCorrectionDraft? = null
    /**
     * True once a save has launched. It decides whether a later draft change must rotate the
     * replacement id, and whether a restored draft rebuilds `pendingCorrection`.
     */
    private var hasAttemptedCorrectionWrite = false
    /**
     * The last correction command sent. `saveCorrection` reuses it when the replacement id, the
     * target and the input are all unchanged.
     */
    private var pendingCorrection: CorrectExpenseCommand? = null
    /**
     * Set as soon as the confirmation opens, not only after confirming. This means reconciliation
     * in `showIndex` already checks it while the dialog is showing.
     */
    private var pendingCancellation: CancelExpenseCommand? = null
    private var hasAttemptedCancellationWrite = false
    /**
     * Set when a commit result matches its intent. It stays set until a history read reports EXACT
     * or CONFLICT for that intent. While it is set, failed reads turn into `REFRESH_FAILED` rather
     * than `LoadFailed`.
     */
    private var committedIntent: ExpenseMutationIntent? = null
    /**
     * Read once by `restoreSnapshot` when the first `Ready` of a session is built, then cleared at
     * the end of `showIndex`.
     */
    private var restoredSnapshot: ExpenseDetailSavedSnapshot? = null

    fun activate(routeExpenseId: UUID) {
        // A second call for the same route while its collector still runs does nothing. A zone
        // failure leaves no `readJob`, so calling again restarts everything; `retryLoad` relies on
        // this.
        if (activeRouteExpenseId == routeExpenseId && readJob?.isActive == true) return
        beginSession(routeExpenseId)
        // Must come after `beginSession`, because `beginSession` nulls `restoredSnapshot`.
        // `beginSession` also leaves `savedState` in place so that this read can still find it.
        restoredSnapshot = savedState.restore(routeExpenseId)
        val zoneId = try {
            // Any exception from the provider ends activation with `TIME_ZONE_READ`, and no read
            // is started.
            zoneIdProvider.currentZoneId()
        } catch (error: Exception) {
            mutableState.value = ExpenseDetailUiState.LoadFailed(
                routeExpenseId = routeExpenseId,
                failure = ExpenseDetailLoadFailure.TIME_ZONE_READ,
            )
            return
        }
        activeZoneId = zoneId
        mutableState.value = ExpenseDetailUiState.Loading(routeExpenseId)
        // Captured so that emissions collected after a newer session began are rejected by
        // `handleReadState`.
        val currentSessionId = sessionId
        readJob = coroutineScope.launch {
            historyReadPresenter.expenseHistoryReadState.collect { readState ->
                handleReadState(currentSessionId, routeExpenseId, readState)
            }
        }
    }

    fun retryLoad() {
        val routeExpenseId = activeRouteExpenseId ?: return
        // A `TIME_ZONE_READ` failure restarts the whole activation. Any other `LoadFailed` is
        // switched to `Loading` before the read is retried. Any other state keeps its value, and
        // the retry is still requested.
        val current = mutableState.value as? ExpenseDetailUiState.LoadFailed
        if (current?.failure == ExpenseDetailLoadFailure.TIME_ZONE_READ) {
            activate(routeExpenseId)
            return
        }
        if (current != null) {
            mutableState.value = ExpenseDetailUiState.Loading(routeExpenseId)
        }
        historyReadPresenter.retryExpenseHistoryRead()
    }

    /**
     * Requires a `Ready` that allows correction. It discards any cancellation intent and any
     * earlier correction, then captures the terminal id, a fresh replacement id, and a draft
     * seeded from the current expense.
     */
    fun openCorrection() {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        if (!ready.canCorrect) return
        pendingCancellation = null
        hasAttemptedCancellationWrite = false
        clearCorrectionIntent()
        correctionTargetExpenseId = ready.terminalExpenseId
        correctionReplacementExpenseId = mutations.newExpenseId()
        correctionDraft = ExpenseCorrectionDraft(
            title = ready.item.current.title,
            amountText = MoneyInputText.rubles(ready.item.current.amountMinor),
            occurredAt = ready.item.current.occurredAt,
            note = ready.item.current.note.orEmpty(),
        )
        // Now that target, replacement and draft are all set, this publish makes `persist` save a
        // `CORRECTION` snapshot.
        publish(
            ready.copy(
                overlay = ExpenseDetailOverlay.CorrectionEditor(
                    checkNotNull(correctionDraft)
                ),
                validation = null,
            )
        )
    }

    /**
     * Text edits pass no `expectedPicker`, so they are accepted whether or not a picker is open,
     * and they leave the picker as it is.
     */
    fun updateCorrectionTitle(value: String) {
        updateCorrectionDraft { copy(title = value) }
    }

    fun updateCorrectionAmount(value: String) {
        updateCorrectionDraft { copy(amountText = value) }
    }

    fun updateCorrectionNote(value: String) {
        updateCorrectionDraft { copy(note = value) }
    }

    fun openCorrectionDatePicker() {
        showCorrectionPicker(ExpenseCorrectionPicker.DATE)
    }

    /**
     * Acts only while the `DATE` picker is open. If `selectDateOrNull` returns null, the picker
     * closes and `INVALID_DATE_TIME` is shown.
     */
    fun selectCorrectionDate(value: LocalDate) {
        val (ready, overlay) = readyCorrection(ExpenseCorrectionPicker.DATE)
            ?: return
        val selected = ExpenseDateTimeSelection.selectDateOrNull(
            current = overlay.draft.occurredAt,
            date = value,
            zoneId = ready.zoneId,
        )
        if (selected == null) {
            publish(
                ready.copy(
                    overlay = overlay.copy(picker = ExpenseCorrectionPicker.NONE),
                    validation = ExpenseDetailValidation.INVALID_DATE_TIME,
                )
            )
            return
        }
        // A valid date moves straight on to the `TIME` picker, so the date and the time are always
        // picked in that order.
        updateCorrectionDraft(
            expectedPicker = ExpenseCorrectionPicker.DATE,
            nextPicker = ExpenseCorrectionPicker.TIME,
        ) {
            copy(occurredAt = selected)
        }
    }

    fun selectCorrectionTime(value: LocalTime) {
        val (ready, overlay) = readyCorrection(ExpenseCorrectionPicker.TIME)
            ?: return
        val selected = ExpenseDateTimeSelection.selectTimeOrNull(
            current = overlay.draft.occurredAt,
            time = value,
            zoneId = ready.zoneId,
        )
        if (selected == null) {
            publish(
                ready.copy(
                    overlay = overlay.copy(picker = ExpenseCorrectionPicker.NONE),
                    validation = ExpenseDetailValidation.INVALID_DATE_TIME,
                )
            )
            return
        }
        // `nextPicker` defaults to `NONE`, so a valid time closes the picker.
        updateCorrectionDraft(expectedPicker = ExpenseCorrectionPicker.TIME) {
            copy(occurredAt = selected)
        }
    }

    fun saveCorrection() {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        val overlay = ready.overlay as? ExpenseDetailOverlay.CorrectionEditor
        // Saving is ignored while a picker is open or while the state does not accept correction
        // input.
        if (
            overlay == null ||
            !ready.acceptsCorrectionInput ||
            overlay.picker != ExpenseCorrectionPicker.NONE
        ) {
            return
        }
        // Null when no editor was opened or restored in this session.
        val targetExpenseId = correctionTargetExpenseId ?: return
        // The terminal expense changed, or the current expense became voided, after the editor
        // opened. The draft would correct the wrong row, so the correction intent is dropped.
        if (
            targetExpenseId != ready.terminalExpenseId ||
            ready.item.current.isVoided
        ) {
            invalidateCorrection(
                current = ready,
                failure = ExpenseDetailMutationFailure.CORRECTION_UNAVAILABLE,
            )
            return
        }
        val input = when (val validation = overlay.draft.toInputOrValidation()) {
            is ExpenseInputValidation.Invalid -> {
                publish(ready.copy(validation = validation.reason))
                return
            }

            is ExpenseInputValidation.Valid -> validation.input
        }
        // An input equal to the current expense field by field shows `NO_CHANGES` without calling
        // the mutator.
        if (ready.item.current.matches(input)) {
            publish(ready.copy(validation = ExpenseDetailValidation.NO_CHANGES))
            return
        }
        val replacementExpenseId =
            correctionReplacementExpenseId ?: return
        // Reuses the earlier command object when nothing differs, so a repeat save after a failed
        // write sends the same command.
        val command = pendingCorrection.takeIf {
            it?.replacementExpenseId == replacementExpenseId &&
                it.targetExpenseId == targetExpenseId &&
                it.input == input
        } ?: CorrectExpenseCommand(
            replacementExpenseId = replacementExpenseId,
            targetExpenseId = targetExpenseId,
            input = input,
        )
        pendingCorrection = command
        // Set before the launch, so a draft change made after this point rotates the replacement
        // id.
        hasAttemptedCorrectionWrite = true
        publish(
            ready.copy(
                operation = ExpenseDetailOperation.SAVING,
                validation = null,
            )
        )
        // The result comes back through `handleMutationResult`, or through `showWriteFailure` if
        // the block throws.
        launchMutation(ExpenseMutationIntent.Correction(command)) {
            mutations.correct(command)
        }
    }

    fun openCancellationConfirmation() {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        // `canCancel` is checked before the confirmation opens. The stricter checks run later, in
        // `confirmCancellation`.
        if (!ready.canCancel) return
        // Keeps an existing command for the same target, so `hasAttemptedCancellationWrite`
        // survives reopening the dialog. A different target starts over with a new command and a
        // cleared flag.
        if (pendingCancellation?.targetExpenseId != ready.terminalExpenseId) {
            pendingCancellation = CancelExpenseCommand(ready.terminalExpenseId)
            hasAttemptedCancellationWrite = false
        }
        publish(
            ready.copy(
                overlay = ExpenseDetailOverlay.CancellationConfirmation
            )
        )
    }

    fun confirmCancellation() {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        // Confirming requires the open confirmation, a fresh read, no operation in progress, and a
        // current expense that is not voided.
        if (
            ready.overlay != ExpenseDetailOverlay.CancellationConfirmation ||
            !ready.isReadFresh ||
            ready.operation != ExpenseDetailOperation.IDLE ||
            ready.item.current.isVoided
        ) {
            return
        }
        // Same reuse rule as `openCancellationConfirmation`, applied again in case the terminal id
        // moved while the dialog was open.
        val command = pendingCancellation.takeIf {
            it?.targetExpenseId == ready.terminalExpenseId
        } ?: CancelExpenseCommand(ready.terminalExpenseId)
        pendingCancellation = command
        hasAttemptedCancellationWrite = true
        publish(
            ready.copy(
                operation = ExpenseDetailOperation.SAVING,
                validation = null,
            )
        )
        launchMutation(ExpenseMutationIntent.Cancellation(command)) {
            mutations.cancel(command)
        }
    }

    /**
     * Closes one level at a time and does nothing while busy. An open picker closes first. The
     * next dismiss closes the editor and drops its correction intent.
     */
    fun dismissOverlay() {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        if (ready.isBusy) return
        when (val overlay = ready.overlay) {
            ExpenseDetailOverlay.None -> return
            is ExpenseDetailOverlay.CorrectionEditor -> {
                if (overlay.picker != ExpenseCorrectionPicker.NONE) {
                    publish(
                        ready.copy(
                            overlay = overlay.copy(
                                picker = ExpenseCorrectionPicker.NONE
                            ),
                            validation = null,
                        )
                    )
                } else {
                    clearCorrectionIntent()
                    publish(
                        ready.copy(
                            overlay = ExpenseDetailOverlay.None,
                            validation = null,
                        )
                    )
                }
            }

            ExpenseDetailOverlay.CancellationConfirmation -> {
                // Once a cancellation write has been attempted, the pending command is kept.
                // `persist` then keeps its snapshot, and reconciliation in `showIndex` keeps
                // checking whether that write landed.
                if (!hasAttemptedCancellationWrite) {
                    pendingCancellation = null
                }
                publish(
                    ready.copy(
                        overlay = ExpenseDetailOverlay.None,
                        validation = null,
                    )
                )
            }

            is ExpenseDetailOverlay.MutationFailure -> publish(
                ready.copy(
                    overlay = ExpenseDetailOverlay.None,
                    validation = null,
                )
            )
        }
    }

    /**
     * Acts only in `REFRESH_FAILED` with a committed intent. It returns to `AWAITING_REFRESH` and
     * asks for another history read, and the next read settles the intent.
     */
    fun retryCommittedRefresh() {
        val current = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        if (
            current.operation != ExpenseDetailOperation.REFRESH_FAILED ||
            committedIntent == null
        ) {
            return
        }
        publish(
            current.copy(
                operation = ExpenseDetailOperation.AWAITING_REFRESH
            )
        )
        historyReadPresenter.retryExpenseHistoryRead()
    }

    /**
     * Returns true only when the holder gave up its session. A different route, a busy operation,
     * or an open overlay returns false; in the overlay case one overlay level is closed instead.
     */
    fun requestDismiss(routeExpenseId: UUID): Boolean {
        if (activeRouteExpenseId != routeExpenseId) return false
        val current = mutableState.value as? ExpenseDetailUiState.Ready
        if (current?.isBusy == true) return false
        if (current?.overlay != null &&
            current.overlay != ExpenseDetailOverlay.None
        ) {
            dismissOverlay()
            return false
        }
        // Ends the session and also clears `savedState`, unlike the restart done by `activate`.
        clearSession()
        return true
    }

    /**
     * Entry point for every collected read. A read arriving after a session change or route change
     * is dropped.
     */
    internal fun handleReadState(
        expectedSessionId: Long,
        routeExpenseId: UUID,
        readState: ExpenseHistoryReadState,
    ) {
        if (!isCurrent(expectedSessionId, routeExpenseId)) return
        when (readState) {
            // `Loading` never throws away a shown expense. It only marks the existing `Ready` as
            // stale.
            ExpenseHistoryReadState.Loading -> showLoadingOrStale(routeExpenseId)
            is ExpenseHistoryReadState.Refreshing -> {
                showIndex(readState.previous, isFresh = false)
            }

            is ExpenseHistoryReadState.Ready -> {
                showIndex(readState.index, isFresh = true)
            }

            is ExpenseHistoryReadState.Failed -> {
                val previous = readState.previous
                if (previous != null) {
                    showIndex(previous, isFresh = false)
                } else {
                    val current = mutableState.value as? ExpenseDetailUiState.Ready
                    // A failure with nothing to show becomes `LoadFailed`. A failure after the
                    // expense is already shown keeps it visible and marks it stale.
                    if (current == null) {
                        mutableState.value = ExpenseDetailUiState.LoadFailed(
                            routeExpenseId = routeExpenseId,
                            failure = readState.failure.toExpenseLoadFailure(),
                        )
                    } else {
                        publish(current.asStaleRead())
                    }
                }
                // Runs after `showIndex`, so a previous index that already reflected the write has
                // cleared `committedIntent`, and no refresh failure is shown.
                if (committedIntent != null) {
                    showRefreshFailed(expectedSessionId, routeExpenseId)
                }
            }
        }
    }

    private fun showLoadingOrStale(routeExpenseId: UUID) {
        val current = mutableState.value as? ExpenseDetailUiState.Ready
        // Any existing `Ready` becomes stale, with its picker closed. Otherwise the screen shows
        // `Loading`.
        mutableState.value = current?.asStaleRead()
            ?: ExpenseDetailUiState.Loading(routeExpenseId)
    }

    private fun showIndex(index: ExpenseHistoryIndex, isFresh: Boolean) {
        val routeExpenseId = activeRouteExpenseId ?: return
        val item = index.itemContaining(routeExpenseId)
        val currentBeforeUpdate =
            mutableState.value as? ExpenseDetailUiState.Ready
        // The route id was not found in the index. A stale index only downgrades what is shown.
        if (item == null) {
            if (!isFresh) {
                mutableState.value = currentBeforeUpdate?.asStaleRead()
                    ?: ExpenseDetailUiState.Loading(routeExpenseId)
                return
            }
            // After a committed write, a fresh index that lacks the item reports a refresh failure
            // instead of replacing the screen with `NOT_FOUND`.
            if (committedIntent != null && currentBeforeUpdate != null) {
                publish(
                    currentBeforeUpdate.copy(
                        isReadFresh = false,
                        operation = ExpenseDetailOperation.REFRESH_FAILED,
                    )
                )
                return
            }
            mutableState.value = ExpenseDetailUiState.LoadFailed(
                routeExpenseId,
                ExpenseDetailLoadFailure.NOT_FOUND,
            )
            return
        }
        // Keeps the overlay, operation and validation of the shown `Ready`, and replaces only the
        // item and the freshness. A stale index also closes any open picker through `asStaleRead`.
        val updatedReady = (currentBeforeUpdate?.copy(
            item = item,
            isReadFresh = isFresh,
        ) ?: ExpenseDetailUiState.Ready(
            routeExpenseId = routeExpenseId,
            item = item,
            zoneId = checkNotNull(activeZoneId),
            isReadFresh = isFresh,
        )).let { updated ->
            if (isFresh) updated else updated.asStaleRead()
        }
        // The snapshot is applied only when no `Ready` existed, which means the first item shown
        // in this session.
        var updated = if (currentBeforeUpdate == null) {
            restoreSnapshot(updatedReady)
        } else {
            updatedReady
        }
        // Reconcile against the committed intent, falling back to a pending
        // command when nothing has been committed yet.
        val intent = committedIntent
            ?: pendingCorrection?.let(ExpenseMutationIntent::Correction)
            ?: pendingCancellation?.let(ExpenseMutationIntent::Cancellation)
        // Example: a cancellation pending for terminal X, where the read shows X as current and
        // voided, gives EXACT. Every intent is then cleared, `savedState` is wiped, and the screen
        // returns to idle with no overlay. The same read with a new current Y gives CONFLICT and
        // shows `CANCELLATION_UNAVAILABLE`, even if the user never confirmed.
        if (intent != null) {
            when (item.canonicalStatus(intent)) {
                CanonicalIntentStatus.EXACT -> {
                    clearAllIntents()
                    updated = updated.copy(
                        operation = ExpenseDetailOperation.IDLE,
                        overlay = ExpenseDetailOverlay.None,
                        validation = null,
                    )
                }

                CanonicalIntentStatus.CONFLICT -> {
                    val failure = if (intent is ExpenseMutationIntent.Correction) {
                        ExpenseDetailMutationFailure.CORRECTION_UNAVAILABLE
                    } else {
                        ExpenseDetailMutationFailure.CANCELLATION_UNAVAILABLE
                    }
                    clearAllIntents()
                    updated = updated.copy(
                        operation = ExpenseDetailOperation.IDLE,
                        overlay = ExpenseDetailOverlay.MutationFailure(
                            failure
                        ),
                        validation = null,
                    )
                }

                CanonicalIntentStatus.PENDING -> {
                    // The read does not reflect the intent yet; keep it.
                }
            }
        } else if (
            correctionTargetExpenseId != null &&
            (
                correctionTargetExpenseId != item.current.id ||
                    item.current.isVoided
                )
        ) {
            clearCorrectionIntent()
            updated = updated.copy(
                overlay = ExpenseDetailOverlay.MutationFailure(
                    ExpenseDetailMutationFailure.CORRECTION_UNAVAILABLE
                ),
                validation = null,
            )
        }
        publish(updated)
        // Cleared only on this path. An early return above, for an item not found, keeps the
        // snapshot for a later read.
        restoredSnapshot = null
    }

    /**
     * Rebuilds the in-memory intent from a saved snapshot and shows the matching overlay. A
     * `CORRECTION` snapshot without a draft changes nothing.
     */
    private fun restoreSnapshot(
        current: ExpenseDetailUiState.Ready,
    ): ExpenseDetailUiState.Ready {
        val snapshot = restoredSnapshot ?: return current
        return when (snapshot.action) {
            ExpenseDetailSavedAction.CORRECTION -> {
                val draft = snapshot.draft ?: return current
                correctionTargetExpenseId = snapshot.targetExpenseId
                correctionReplacementExpenseId = snapshot.replacementExpenseId
                correctionDraft = draft
                hasAttemptedCorrectionWrite = snapshot.hasAttemptedWrite
                // When a write was attempted, the pending command is rebuilt from the draft.
                // Reconciliation later in `showIndex` can then tell whether that write landed
                // (EXACT), lost (CONFLICT), or is still unseen (PENDING). A draft that no longer
                // validates gives no command.
                if (snapshot.hasAttemptedWrite) {
                    val input = draft.toInputOrNull()
                    val replacementId = snapshot.replacementExpenseId
                    pendingCorrection = if (input != null && replacementId != null) {
                        CorrectExpenseCommand(
                            replacementExpenseId = replacementId,
                            targetExpenseId = snapshot.targetExpenseId,
                            input = input,
                        )
                    } else {
                        null
                    }
                }
                current.copy(
                    overlay = ExpenseDetailOverlay.CorrectionEditor(draft),
                    validation = if (snapshot.hasAttemptedWrite) {
                        ExpenseDetailValidation.SAVE_FAILED
                    } else {
                        null
                    },
                )
            }

            ExpenseDetailSavedAction.CANCELLATION -> {
                // `persist` saves a `CANCELLATION` snapshot only after a write was attempted.
                // Restoring it shows `SAVE_FAILED` until reconciliation proves the cancellation
                // landed or lost.
                pendingCancellation = CancelExpenseCommand(snapshot.targetExpenseId)
                hasAttemptedCancellationWrite = snapshot.hasAttemptedWrite
                current.copy(
                    overlay = ExpenseDetailOverlay.MutationFailure(
                        ExpenseDetailMutationFailure.SAVE_FAILED
                    )
                )
            }
        }
    }

    /**
     * Runs `block` on the scope and turns its outcome into screen state. The session and route are
     * captured before launching so that late results can be discarded.
     */
    private fun launchMutation(
        intent: ExpenseMutationIntent,
        block: suspend () -> VelvitixTransactionResult<
            ExpenseMutationCommit,
            ExpenseMutationRejection,
            >,
    ) {
        val routeExpenseId = checkNotNull(activeRouteExpenseId)
        val currentSessionId = sessionId
        mutationJob = coroutineScope.launch {
            val result = try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                showWriteFailure(
                    expectedSessionId = currentSessionId,
                    routeExpenseId = routeExpenseId,
                    intent = intent,
                )
                return@launch
            }
            handleMutationResult(
                expectedSessionId = currentSessionId,
                routeExpenseId = routeExpenseId,
                intent = intent,
                result = result,
            )
        }
    }

    internal fun handleMutationResult(
        expectedSessionId: Long,
        routeExpenseId: UUID,
        intent: ExpenseMutationIntent,
        result: VelvitixTransactionResult<
            ExpenseMutationCommit,
            ExpenseMutationRejection,
            >,
    ) {
        // Drops results that belong to an ended or restarted session.
        if (!isCurrent(expectedSessionId, routeExpenseId)) return
        val current = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                // A commit whose outcome or expense does not match what was sent is treated as an
                // ID conflict. For a correction, that rotates the replacement id.
                if (intent.matchesCommit(result.value).not()) {
                    rejectIntent(
                        current,
                        intent,
                        ExpenseMutationRejection.ExpenseIdConflict,
                    )
                    return
                }
                // From here the write counts as done, but the screen waits in `AWAITING_REFRESH`
                // for a read that shows it.
                committedIntent = intent
                publish(
                    current.copy(
                        operation = ExpenseDetailOperation.AWAITING_REFRESH,
                        overlay = ExpenseDetailOverlay.None,
                        validation = null,
                    )
                )
                // `refreshed` is the state just published, whose item came from the last read. If
                // that read already arrived showing the change, the operation settles now instead
                // of waiting for another emission.
                val refreshed = mutableState.value as? ExpenseDetailUiState.Ready
                if (
                    refreshed != null &&
                    refreshed.item.canonicalStatus(intent) == CanonicalIntentStatus.EXACT
                ) {
                    clearAllIntents()
                    publish(
                        refreshed.copy(
                            operation = ExpenseDetailOperation.IDLE,
                            overlay = ExpenseDetailOverlay.None,
                        )
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> {
                showWriteFailure(expectedSessionId, routeExpenseId, intent)
            }

            is VelvitixTransactionResult.Rejected -> {
                rejectIntent(current, intent, result.reason)
            }
        }
    }

    private fun rejectIntent(
        current: ExpenseDetailUiState.Ready,
        intent: ExpenseMutationIntent,
        rejection: ExpenseMutationRejection,
    ) {
        // A rejected write is never left as committed.
        committedIntent = null
        when (intent) {
            is ExpenseMutationIntent.Correction -> when (rejection) {
                // `InvalidExpenseData` and `NoChanges` keep the editor and the pending command, so
                // an unchanged retry resends the same command.
                ExpenseMutationRejection.InvalidExpenseData -> publish(
                    current.copy(
                        operation = ExpenseDetailOperation.IDLE,
                        validation = ExpenseDetailValidation.SAVE_FAILED,
                    )
                )

                ExpenseMutationRejection.NoChanges -> publish(
                    current.copy(
                        operation = ExpenseDetailOperation.IDLE,
                        validation = ExpenseDetailValidation.NO_CHANGES,
                    )
                )

                // The replacement id is taken, so a new one is allocated. The next save builds a
                // new command under that id.
                ExpenseMutationRejection.ExpenseIdConflict -> {
                    rotateCorrectionId()
                    publish(
                        current.copy(
                            operation = ExpenseDetailOperation.IDLE,
                            validation = ExpenseDetailValidation.SAVE_FAILED,
                        )
                    )
                }

                // The target can no longer be corrected, so the editor is replaced by a
                // `CORRECTION_UNAVAILABLE` failure.
                ExpenseMutationRejection.TargetNotFound,
                ExpenseMutationRejection.TargetVoided,
                ExpenseMutationRejection.TargetAlreadyReplaced,
                -> {
                    invalidateCorrection(
                        current.copy(operation = ExpenseDetailOperation.IDLE),
                        ExpenseDetailMutationFailure.CORRECTION_UNAVAILABLE,
                    )
                }
            }

            is ExpenseMutationIntent.Cancellation -> {
                // Only `InvalidExpenseData` reads as a save failure. Every other rejection means
                // the target can no longer be cancelled. Both clear the pending cancellation, so a
                // new confirmation starts from scratch.
                val failure = if (rejection == ExpenseMutationRejection.InvalidExpenseData) {
                    ExpenseDetailMutationFailure.SAVE_FAILED
                } else {
                    ExpenseDetailMutationFailure.CANCELLATION_UNAVAILABLE
                }
                pendingCancellation = null
                hasAttemptedCancellationWrite = false
                publish(
                    current.copy(
                        operation = ExpenseDetailOperation.IDLE,
                        overlay = ExpenseDetailOverlay.MutationFailure(failure),
                    )
                )
            }
        }
    }

    /**
     * A failure with an unknown outcome. Unlike `rejectIntent`, the pending command and the
     * attempted-write flag stay set, so a retry reuses the same command and the saved snapshot
     * survives.
     */
    internal fun showWriteFailure(
        expectedSessionId: Long,
        routeExpenseId: UUID,
        intent: ExpenseMutationIntent,
    ) {
        if (!isCurrent(expectedSessionId, routeExpenseId)) return
        val current = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        when (intent) {
            is ExpenseMutationIntent.Correction -> publish(
                current.copy(
                    operation = ExpenseDetailOperation.IDLE,
                    validation = ExpenseDetailValidation.SAVE_FAILED,
                )
            )

            is ExpenseMutationIntent.Cancellation -> publish(
                current.copy(
                    operation = ExpenseDetailOperation.IDLE,
                    overlay = ExpenseDetailOverlay.MutationFailure(
                        ExpenseDetailMutationFailure.SAVE_FAILED
                    ),
                )
            )
        }
    }

    /**
     * Applies `transform` to the editor draft. `expectedPicker`, when given, must match the open
     * picker, and the picker then moves to `nextPicker`.
     */
    private fun updateCorrectionDraft(
        expectedPicker: ExpenseCorrectionPicker? = null,
        nextPicker: ExpenseCorrectionPicker = ExpenseCorrectionPicker.NONE,
        transform: ExpenseCorrectionDraft.() -> ExpenseCorrectionDraft,
    ) {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        val overlay = ready.overlay as? ExpenseDetailOverlay.CorrectionEditor
            ?: return
        if (!ready.acceptsCorrectionInput) return
        if (expectedPicker != null && overlay.picker != expectedPicker) return
        val old = overlay.draft
        val new = old.transform()
        // After an attempted write, a different draft gets a new replacement id, so changed input
        // is never sent under an id an earlier attempt already used. Retyping an identical value
        // leaves the id alone.
        if (new != old && hasAttemptedCorrectionWrite) {
            rotateCorrectionId()
        }
        correctionDraft = new
        publish(
            ready.copy(
                overlay = overlay.copy(
                    draft = new,
                    picker = if (expectedPicker == null) {
                        overlay.picker
                    } else {
                        nextPicker
                    },
                ),
                validation = null,
            )
        )
    }

    /**
     * Opens a picker only from the editor, and only when no picker is showing.
     */
    private fun showCorrectionPicker(picker: ExpenseCorrectionPicker) {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        val overlay = ready.overlay as? ExpenseDetailOverlay.CorrectionEditor
            ?: return
        if (!ready.acceptsCorrectionInput || overlay.picker != ExpenseCorrectionPicker.NONE) {
            return
        }
        publish(
            ready.copy(
                overlay = overlay.copy(picker = picker),
                validation = null,
            )
        )
    }

    /**
     * Returns the `Ready` and its editor only while the given picker is open and input is
     * accepted. Returns null otherwise.
     */
    private fun readyCorrection(
        picker: ExpenseCorrectionPicker,
    ): Pair<
        ExpenseDetailUiState.Ready,
        ExpenseDetailOverlay.CorrectionEditor,
        >? {
        val ready = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return null
        val overlay = ready.overlay as? ExpenseDetailOverlay.CorrectionEditor
            ?: return null
        if (!ready.acceptsCorrectionInput || overlay.picker != picker) return null
        return ready to overlay
    }

    /**
     * Also clears the attempted flag, so further edits do not rotate again until the next save.
     */
    private fun rotateCorrectionId() {
        correctionReplacementExpenseId = mutations.newExpenseId()
        hasAttemptedCorrectionWrite = false
        pendingCorrection = null
        committedIntent = null
    }

    /**
     * Drops the whole correction intent and shows `failure` in place of the editor.
     */
    private fun invalidateCorrection(
        current: ExpenseDetailUiState.Ready,
        failure: ExpenseDetailMutationFailure,
    ) {
        clearCorrectionIntent()
        publish(
            current.copy(
                operation = ExpenseDetailOperation.IDLE,
                overlay = ExpenseDetailOverlay.MutationFailure(failure),
                validation = null,
            )
        )
    }

    /**
     * Closes any overlay, because after a commit the editor or confirmation no longer applies.
     */
    private fun showRefreshFailed(
        expectedSessionId: Long,
        routeExpenseId: UUID,
    ) {
        if (!isCurrent(expectedSessionId, routeExpenseId)) return
        val current = mutableState.value as? ExpenseDetailUiState.Ready
            ?: return
        publish(
            current.copy(
                isReadFresh = false,
                operation = ExpenseDetailOperation.REFRESH_FAILED,
                overlay = ExpenseDetailOverlay.None,
            )
        )
    }

    /**
     * Every `Ready` update goes through here, so `savedState` follows each change. Direct
     * assignments of `Loading`, `LoadFailed` and `Inactive` do not persist.
     */
    private fun publish(state: ExpenseDetailUiState.Ready) {
        mutableState.value = state
        persist()
    }

    /**
     * A correction wins over a cancellation. A correction is saved as soon as its draft exists. A
     * cancellation is saved only once a write was attempted. With neither, `savedState` is
     * cleared.
     */
    private fun persist() {
        val routeExpenseId = activeRouteExpenseId ?: return
        val replacementId = correctionReplacementExpenseId
        val targetId = correctionTargetExpenseId
        val draft = correctionDraft
        if (replacementId != null && targetId != null && draft != null) {
            savedState.save(
                ExpenseDetailSavedSnapshot(
                    routeExpenseId = routeExpenseId,
                    action = ExpenseDetailSavedAction.CORRECTION,
                    targetExpenseId = targetId,
                    replacementExpenseId = replacementId,
                    draft = draft,
                    hasAttemptedWrite = hasAttemptedCorrectionWrite,
                )
            )
            return
        }
        val cancellation = pendingCancellation
        if (hasAttemptedCancellationWrite && cancellation != null) {
            savedState.save(
                ExpenseDetailSavedSnapshot(
                    routeExpenseId = routeExpenseId,
                    action = ExpenseDetailSavedAction.CANCELLATION,
                    targetExpenseId = cancellation.targetExpenseId,
                    hasAttemptedWrite = true,
                )
            )
            return
        }
        savedState.clear()
    }

    /**
     * Like `clearSession`, but `savedState` is kept so that `activate` can restore it right after.
     */
    private fun beginSession(routeExpenseId: UUID) {
        readJob?.cancel()
        mutationJob?.cancel()
        readJob = null
        mutationJob = null
        sessionId = Math.incrementExact(sessionId)
        activeRouteExpenseId = routeExpenseId
        activeZoneId = null
        restoredSnapshot = null
        clearAllIntents(clearSavedState = false)
    }

    /**
     * A committed cancellation survives, because only a correction's committed intent is dropped
     * here.
     */
    private fun clearCorrectionIntent() {
        correctionTargetExpenseId = null
        correctionReplacementExpenseId = null
        correctionDraft = null
        hasAttemptedCorrectionWrite = false
        pendingCorrection = null
        if (committedIntent is ExpenseMutationIntent.Correction) {
            committedIntent = null
        }
    }

    private fun clearAllIntents(clearSavedState: Boolean = true) {
        clearCorrectionIntent()
        pendingCancellation = null
        hasAttemptedCancellationWrite = false
        committedIntent = null
        if (clearSavedState) {
            savedState.clear()
        }
    }

    private fun clearSession() {
        readJob?.cancel()
        mutationJob?.cancel()
        readJob = null
        mutationJob = null
        sessionId = Math.incrementExact(sessionId)
        activeRouteExpenseId = null
        activeZoneId = null
        restoredSnapshot = null
        clearAllIntents()
        mutableState.value = ExpenseDetailUiState.Inactive
    }

    /**
     * Both the session number and the route must match.
     */
    private fun isCurrent(
        expectedSessionId: Long,
        routeExpenseId: UUID,
    ): Boolean {
        return sessionId == expectedSessionId &&
            activeRouteExpenseId == routeExpenseId
    }

    /**
     * The interface methods below forward to the public functions of the same meaning.
     */
    override fun activateExpenseDetail(routeExpenseId: UUID) {
        activate(routeExpenseId)
    }

    override val expenseDetailState get() = state

    override fun retryExpenseDetailLoad() {
        retryLoad()
    }

    override fun openExpenseCorrection() {
        openCorrection()
    }

    override fun updateExpenseCorrectionTitle(value: String) {
        updateCorrectionTitle(value)
    }

    override fun updateExpenseCorrectionAmount(value: String) {
        updateCorrectionAmount(value)
    }

    override fun updateExpenseCorrectionNote(value: String) {
        updateCorrectionNote(value)
    }

    override fun openExpenseCorrectionDatePicker() {
        openCorrectionDatePicker()
    }

    override fun selectExpenseCorrectionDate(value: LocalDate) {
        selectCorrectionDate(value)
    }

    override fun selectExpenseCorrectionTime(value: LocalTime) {
        selectCorrectionTime(value)
    }

    override fun saveExpenseCorrection() {
        saveCorrection()
    }

    override fun openExpenseCancellationConfirmation() {
        openCancellationConfirmation()
    }

    override fun confirmExpenseCancellation() {
        confirmCancellation()
    }

    override fun dismissExpenseDetailOverlay() {
        dismissOverlay()
    }

    override fun retryExpenseDetailRefresh() {
        retryCommittedRefresh()
    }

    override fun requestExpenseDetailDismiss(routeExpenseId: UUID): Boolean {
        return requestDismiss(routeExpenseId)
    }
}

/**
 * Marks the read stale and closes an open correction picker but keeps the editor. Other overlays
 * stay as they are.
 */
internal fun ExpenseDetailUiState.Ready.asStaleRead(): ExpenseDetailUiState.Ready {
    val correction = overlay as? ExpenseDetailOverlay.CorrectionEditor
    return copy(
        isReadFresh = false,
        overlay = correction?.takeIf { it.picker != ExpenseCorrectionPicker.NONE }
            ?.copy(picker = ExpenseCorrectionPicker.NONE)
            ?: overlay,
    )
}

/**
 * Compares an intent with the history as read. EXACT means the write is visible, PENDING means it
 * is not yet visible but still possible, and CONFLICT means it can no longer happen as sent.
 */
internal fun ExpenseHistoryItem.canonicalStatus(
    intent: ExpenseMutationIntent,
): CanonicalIntentStatus =
    when (intent) {
        is ExpenseMutationIntent.Correction -> {
            val command = intent.command
            // The replacement id is searched for across the whole history, not only in the current
            // expense.
            val replacement = expenses().firstOrNull { it.id == command.replacementExpenseId }
            when {
                replacement?.matches(command) == true -> CanonicalIntentStatus.EXACT
                // The replacement id exists with different content or a different target, so it is
                // taken by another change.
                replacement != null -> CanonicalIntentStatus.CONFLICT
                current.id == command.targetExpenseId && current.isVoided -> CanonicalIntentStatus.CONFLICT
                // Another expense replaced the target before this correction became visible.
                current.id != command.targetExpenseId -> CanonicalIntentStatus.CONFLICT
                else -> CanonicalIntentStatus.PENDING
            }
        }
        is ExpenseMutationIntent.Cancellation -> {
            val target = expenses().firstOrNull {
                it.id == intent.command.targetExpenseId
            }
            when {
                // Done only when the target is still the current expense and is voided. A target
                // that is no longer current, or is missing from the history, is a conflict.
                target?.isVoided == true && current.id == target.id -> {
                    CanonicalIntentStatus.EXACT
                }
                target != null && current.id == target.id -> {
                    CanonicalIntentStatus.PENDING
                }
                else -> CanonicalIntentStatus.CONFLICT
            }
        }
    }

/**
 * Yields older entries before `current`, so `firstOrNull` picks the earliest match if an id
 * repeats.
 */
private fun ExpenseHistoryItem.expenses(): Sequence<Expense> =
    sequence {
        yieldAll(previous)
        yield(current)
    }

/**
 * Checks that a commit reports a fitting outcome, including `ALREADY_COMMITTED`, for the expense
 * this intent describes, and not merely that the write succeeded.
 */
internal fun ExpenseMutationIntent.matchesCommit(commit: ExpenseMutationCommit): Boolean =
    when (this) {
        is ExpenseMutationIntent.Correction ->
            commit.outcome in setOf(
                ExpenseMutationOutcome.CORRECTED,
                ExpenseMutationOutcome.ALREADY_COMMITTED,
            ) && commit.expense.matches(command)

        is ExpenseMutationIntent.Cancellation ->
            commit.outcome in setOf(
                ExpenseMutationOutcome.CANCELLED,
                ExpenseMutationOutcome.ALREADY_COMMITTED,
            ) && commit.expense.id == command.targetExpenseId && commit.expense.isVoided
    }

/**
 * Requires the new id, the replaced id, and every input field to match.
 */
private fun Expense.matches(command: CorrectExpenseCommand): Boolean =
    id == command.replacementExpenseId &&
        replacesExpenseId == command.targetExpenseId &&
        matches(command.input)

/**
 * Exact equality, including `occurredAt` and a nullable note. The input side holds the values
 * produced by `toInputOrValidation`.
 */
private fun Expense.matches(input: ExpenseInput): Boolean =
    title == input.title &&
        amountMinor == input.amountMinor &&
        occurredAt == input.occurredAt &&
        note == input.note

/**
 * The title is checked first, so a draft with both a missing title and a bad amount reports
 * `TITLE_REQUIRED`. Every parse `Failure` maps to `INVALID_AMOUNT`.
 */
internal fun ExpenseCorrectionDraft.toInputOrValidation(): ExpenseInputValidation {
    val title = DomainText.required(title)
        ?: return ExpenseInputValidation.Invalid(ExpenseDetailValidation.TITLE_REQUIRED)
    return when (
        val amount = MoneyInputParser.parseRublesMinorResult(
            text = amountText,
            policy = MoneyInputPolicy.POSITIVE,
        )
    ) {
        is MoneyInputParseResult.Success -> ExpenseInputValidation.Valid(
            ExpenseInput(
                title = title,
                amountMinor = amount.amountMinor,
                occurredAt = occurredAt,
                note = DomainText.optional(note),
            ),
        )
        is MoneyInputParseResult.Failure -> ExpenseInputValidation.Invalid(
            ExpenseDetailValidation.INVALID_AMOUNT,
        )
    }
}

/**
 * Used when restoring a snapshot, where a draft that fails validation simply produces no command.
 */
internal fun ExpenseCorrectionDraft.toInputOrNull(): ExpenseInput? =
    (toInputOrValidation() as? ExpenseInputValidation.Valid)?.input

/**
 * Both invalid-data variants map to one load failure, and a database read failure keeps its own.
 */
internal fun ExpenseHistoryFailure.toExpenseLoadFailure(): ExpenseDetailLoadFailure =
    when (this) {
        is ExpenseHistoryFailure.InvalidStoredData,
        is ExpenseHistoryFailure.InvalidHistory,
        -> ExpenseDetailLoadFailure.INVALID_STORED_DATA
        ExpenseHistoryFailure.DatabaseRead -> ExpenseDetailLoadFailure.DATABASE_READ
    }
