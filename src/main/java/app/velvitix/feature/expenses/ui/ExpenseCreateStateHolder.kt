/*
 * Runs one expense-create session. Activate restores a snapshot or starts a fresh draft, edits and
 * picker choices change it, save sends a create command, and the expense history read stream
 * confirms whether the write landed. Session data lives in private fields mirrored into one
 * published Ready state, and each publish writes a snapshot so that a restored session resumes at
 * the same phase. A session id, bumped on each start, lets late callbacks from cancelled
 * coroutines be dropped. Dismissal is refused while a write or its confirmation is outstanding,
 * and a saved result ends only through consumeSave.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.expenses.data.ExpenseMutationCommit
import app.velvitix.feature.expenses.data.ExpenseMutationOutcome
import app.velvitix.feature.expenses.data.ExpenseMutationRejection
import app.velvitix.feature.expenses.data.ExpenseMutator
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * These are the phases in which the write may already exist, so the history must be checked before
 * editing resumes.
 */
internal val ExpenseCreateSavedPhase.requiresCanonicalRecovery: Boolean
    get() = this == ExpenseCreateSavedPhase.UNKNOWN ||
        this == ExpenseCreateSavedPhase.COMMITTED

/**
 * Finds the history item holding the command's id. No such item gives ABSENT. If its current
 * commit is this creation with identical fields, the result is EXACT. Anything else is CONFLICT,
 * for example the same id with a different amount, or a commit with another outcome.
 */
internal fun ExpenseHistoryIndex.createStatus(
    command: CreateExpenseCommand,
): CanonicalCreateStatus {
    val existing = itemContaining(command.expenseId) ?: return CanonicalCreateStatus.ABSENT
    return if (existing.current.matches(command)) {
        CanonicalCreateStatus.EXACT
    } else {
        CanonicalCreateStatus.CONFLICT
    }
}

/**
 * Only a create outcome, fresh or already committed, counts as a match.
 */
private fun ExpenseMutationCommit.matches(
    command: CreateExpenseCommand,
): Boolean = (outcome == ExpenseMutationOutcome.CREATED ||
    outcome == ExpenseMutationOutcome.ALREADY_COMMITTED) &&
    expense.matches(command)

/**
 * The stored expense must be the original live creation: not a replacement, not voided, and equal
 * in every input field.
 */
private fun Expense.matches(
    command: CreateExpenseCommand,
): Boolean =
    id == command.expenseId &&
        replacesExpenseId == null &&
        !isVoided &&
        title == command.input.title &&
        amountMinor == command.input.amountMinor &&
        occurredAt == command.input.occurredAt &&
        note == command.input.note

internal class ExpenseCreateStateHolder(
    private val historyReadPresenter: ExpenseHistoryReadPresenter,
    private val mutations: ExpenseMutator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val savedState: ExpenseCreateSavedState = EmptyExpenseCreateSavedState,
) {
    private val mutableState = MutableStateFlow<ExpenseCreateUiState>(ExpenseCreateUiState.Inactive)
    val state: StateFlow<ExpenseCreateUiState> = mutableState.asStateFlow()

    private var readJob: Job? = null
    private var mutationJob: Job? = null
    /**
     * Bumped on every session start; coroutines capture it, and their results are dropped once it
     * changes.
     */
    private var sessionId: Long = 0

    /**
     * Mirrors of the Ready state's id and draft, kept in sync by publish and read by snapshots and
     * by isCurrent.
     */
    private var activeExpenseId: UUID? = null
    private var activeDraft: ExpenseCreateDraft? = null
    /**
     * Holds the command last sent or restored. It is kept after a failed write so that an
     * unchanged resave reuses it, and it is dropped when the draft changes or the write is
     * rejected.
     */
    private var pendingCommand: CreateExpenseCommand? = null
    /**
     * Written into each snapshot, so it decides where a restored session resumes.
     */
    private var savedPhase: ExpenseCreateSavedPhase = ExpenseCreateSavedPhase.DRAFT
    /**
     * When true, mismatches reported by the history are ignored until a Loading, a Refreshing or a
     * new Ready has arrived after the retry.
     */
    private var recoveryBoundaryRequired: Boolean = false
    private var recoveryBoundarySeen: Boolean = false

    // Ready state seen before a recovery retry; it is ignored until a newer read boundary is observed.
    private var recoveryReadyToIgnore: ExpenseHistoryReadState.Ready? = null

    /**
     * Any state except Inactive counts, including Loading and LoadFailed.
     */
    fun ownsSession(): Boolean = state.value !is ExpenseCreateUiState.Inactive

    /**
     * A Ready state blocks while busy, after a failed recovery, or once saved. A failed load
     * blocks only when the restored phase needs recovery, which is why activate sets savedPhase
     * before it reads the zone.
     */
    fun isRouteDismissBlocked(): Boolean =
        when (val currentState = state.value) {
            is ExpenseCreateUiState.Ready -> currentState.blocksDismiss || currentState.savedExpenseId != null
            is ExpenseCreateUiState.LoadFailed -> savedPhase.requiresCanonicalRecovery
            ExpenseCreateUiState.Inactive,
            ExpenseCreateUiState.Loading,
            -> false
        }

    fun activate() {
        // A Ready or Loading session that already has an id is left alone; Inactive and LoadFailed
        // start over.
        if (activeExpenseId != null && state.value !is ExpenseCreateUiState.Inactive && state.value !is ExpenseCreateUiState.LoadFailed) {
            return
        }
        // Cancels the previous session's jobs and bumps the session id before anything is
        // restored.
        beginSession()
        val restored = savedState.restore()
        // Restored values are applied before the zone read so that, if the read fails, the
        // LoadFailed state still reflects the pending recovery.
        if (restored != null) {
            activeExpenseId = restored.expenseId
            activeDraft = restored.draft
            pendingCommand = restored.pendingCommandOrNull()
            savedPhase = restored.phase
            recoveryBoundaryRequired = restored.phase.requiresCanonicalRecovery
        }
        // A zone failure leaves LoadFailed without writing a snapshot; retryLoad runs activate
        // again.
        val zone = try {
            zoneIdProvider.currentZoneId()
        } catch (_: Exception) {
            mutableState.value = ExpenseCreateUiState.LoadFailed(ExpenseCreateLoadFailure.TIME_ZONE_READ)
            return
        }
        // A fresh session gets a new id and a draft stamped with the clock's current instant.
        val expenseId = restored?.expenseId ?: mutations.newExpenseId()
        val draft = restored?.draft ?: ExpenseCreateDraft(
            occurredAt = Instant.ofEpochMilli(clock.millis()),
        )
        val phase = restored?.phase ?: ExpenseCreateSavedPhase.DRAFT
        val command = restored?.pendingCommandOrNull()
        activeExpenseId = expenseId
        activeDraft = draft
        pendingCommand = command
        savedPhase = phase
        recoveryBoundaryRequired = phase.requiresCanonicalRecovery
        recoveryBoundarySeen = false
        mutableState.value = ExpenseCreateUiState.Ready(
            expenseId = expenseId,
            draft = draft,
            zoneId = zone,
            operation = if (phase.requiresCanonicalRecovery) {
                ExpenseCreateOperation.AWAITING_REFRESH
            } else {
                ExpenseCreateOperation.IDLE
            },
            validation = if (phase == ExpenseCreateSavedPhase.RETRYABLE) {
                ExpenseCreateValidation.SAVE_FAILED
            } else {
                null
            },
        )
        // The state was set directly rather than through publish, so the snapshot is written here.
        saveSnapshot()
        // Recovery is armed before collection starts, so the Ready value current at this moment is
        // recorded as stale.
        if (phase.requiresCanonicalRecovery) {
            retryCanonicalRead()
        }
        startRead()
    }

    fun retryLoad() {
        if (state.value !is ExpenseCreateUiState.LoadFailed) {
            return
        }
        activate()
    }

    fun updateTitle(value: String) {
        updateDraft { it.copy(title = value) }
    }

    fun updateAmount(value: String) {
        updateDraft { it.copy(amountText = value) }
    }

    fun updateNote(value: String) {
        updateDraft { it.copy(note = value) }
    }

    fun openDatePicker() {
        showPicker(ExpenseCreatePicker.DATE)
    }

    /**
     * Requires the date picker to be open. A null selection closes it with INVALID_DATE_TIME; a
     * valid one updates the instant and moves on to the time picker.
     */
    fun selectDate(value: LocalDate) {
        val current = readyWithPicker(ExpenseCreatePicker.DATE) ?: return
        val selectedInstant = ExpenseDateTimeSelection.selectDateOrNull(
            current.draft.occurredAt,
            value,
            current.zoneId,
        )
        if (selectedInstant == null) {
            publish(
                current.copy(
                    picker = ExpenseCreatePicker.NONE,
                    validation = ExpenseCreateValidation.INVALID_DATE_TIME,
                ),
            )
            return
        }
        updateDraft(ExpenseCreatePicker.DATE, ExpenseCreatePicker.TIME) { draft ->
            draft.copy(occurredAt = selectedInstant)
        }
    }

    fun selectTime(value: LocalTime) {
        val current = readyWithPicker(ExpenseCreatePicker.TIME) ?: return
        val selectedInstant = ExpenseDateTimeSelection.selectTimeOrNull(
            current.draft.occurredAt,
            value,
            current.zoneId,
        )
        if (selectedInstant == null) {
            publish(
                current.copy(
                    picker = ExpenseCreatePicker.NONE,
                    validation = ExpenseCreateValidation.INVALID_DATE_TIME,
                ),
            )
            return
        }
        updateDraft(ExpenseCreatePicker.TIME, ExpenseCreatePicker.NONE) { draft ->
            draft.copy(occurredAt = selectedInstant)
        }
    }

    /**
     * Closing is refused while busy, and it clears any validation message.
     */
    fun dismissPicker() {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (!current.isBusy && current.picker != ExpenseCreatePicker.NONE) {
            publish(current.copy(picker = ExpenseCreatePicker.NONE, validation = null))
        }
    }

    /**
     * Saving requires the idle stage with no picker open. Validation stops at the first failing
     * field, checking the title before the amount.
     */
    fun save() {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (!current.acceptsInput || current.picker != ExpenseCreatePicker.NONE) {
            return
        }
        val title = DomainText.required(current.draft.title)
        if (title == null) {
            publish(current.copy(validation = ExpenseCreateValidation.TITLE_REQUIRED))
            return
        }
        val parsedMoney = MoneyInputParser.parseRublesMinorResult(
            current.draft.amountText,
            MoneyInputPolicy.POSITIVE,
        )
        val amountMinor = when (parsedMoney) {
            is MoneyInputParseResult.Success -> parsedMoney.amountMinor
            else -> {
                publish(current.copy(validation = ExpenseCreateValidation.INVALID_AMOUNT))
                return
            }
        }
        val input = ExpenseInput(
            title = title,
            amountMinor = amountMinor,
            occurredAt = current.draft.occurredAt,
            note = DomainText.optional(current.draft.note),
        )
        // Choosing the id. With no pending command, the form's id is used. A pending command with
        // identical input is resent unchanged; one with different input forces a new id. Example:
        // write A fails and the fields are unchanged, so save resends command A with A's id.
        val candidateExpenseId = current.expenseId
        val reusableCommand = pendingCommand?.takeIf { it.input == input }
        val expenseId = if (pendingCommand == null || reusableCommand != null) {
            candidateExpenseId
        } else {
            mutations.newExpenseId()
        }
        val command = reusableCommand
            ?: CreateExpenseCommand(
                expenseId = expenseId,
                input = input,
            )
        activeExpenseId = expenseId
        pendingCommand = command
        // UNKNOWN is persisted, through the publish below, before the write starts, so a session
        // lost mid-write restores into recovery rather than a plain draft.
        savedPhase = ExpenseCreateSavedPhase.UNKNOWN
        recoveryBoundaryRequired = false
        recoveryBoundarySeen = false
        recoveryReadyToIgnore = null
        publish(
            current.copy(
                expenseId = expenseId,
                operation = ExpenseCreateOperation.SAVING,
                picker = ExpenseCreatePicker.NONE,
                validation = null,
            ),
        )
        // The write reports through handlers that check this session and id, so a result arriving
        // after dismissal or an id change is dropped.
        val capturedSessionId = sessionId
        mutationJob = coroutineScope.launch {
            val result = try {
                mutations.create(command)
            } catch (caught: CancellationException) {
                throw caught
            } catch (_: Exception) {
                handleWriteFailure(capturedSessionId, command)
                return@launch
            }
            handleMutationResult(capturedSessionId, command, result)
        }
    }

    /**
     * Manual retry after a failed refresh or recovery. It applies only while a command is pending
     * whose write may have landed, and it relocks into AWAITING_REFRESH and re-arms the boundary.
     */
    fun retryCommittedRefresh() {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (
            (current.operation == ExpenseCreateOperation.REFRESH_FAILED || current.operation == ExpenseCreateOperation.RECOVERY_FAILED) &&
            pendingCommand != null &&
            (savedPhase == ExpenseCreateSavedPhase.UNKNOWN || savedPhase == ExpenseCreateSavedPhase.COMMITTED)
        ) {
            publish(current.copy(operation = ExpenseCreateOperation.AWAITING_REFRESH))
            retryCanonicalRead()
        }
    }

    /**
     * Order matters. A blocked route refuses first, then an open picker is closed instead of
     * leaving, and only after that are the session and its snapshot cleared.
     */
    fun requestDismiss(): Boolean {
        val current = state.value as? ExpenseCreateUiState.Ready
        if (isRouteDismissBlocked()) {
            return false
        }
        if (current?.picker != null && current.picker != ExpenseCreatePicker.NONE) {
            dismissPicker()
            return false
        }
        clearSession()
        return true
    }

    /**
     * Ends the session only for an id that is both shown as saved and active, so a stale
     * acknowledgement returns false.
     */
    fun consumeSave(expenseId: UUID): Boolean {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return false
        if (current.savedExpenseId != expenseId || activeExpenseId != expenseId) {
            return false
        }
        clearSession()
        return true
    }

    /**
     * Collection lasts for the whole session. A non-cancellation error from the stream turns a
     * pending refresh into its failed stage.
     */
    private fun startRead() {
        readJob?.cancel()
        val capturedSessionId = sessionId
        readJob = coroutineScope.launch {
            try {
                historyReadPresenter.expenseHistoryReadState.collect { readState ->
                    handleReadState(capturedSessionId, readState)
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (_: Exception) {
                showRefreshFailed(capturedSessionId)
            }
        }
    }

    internal fun handleReadState(
        capturedSessionId: Long,
        readState: ExpenseHistoryReadState,
    ) {
        // States from an older session are ignored.
        if (!isCurrent(capturedSessionId)) {
            return
        }
        when (readState) {
            // Fresh read activity marks the boundary after which mismatches may be acted on.
            ExpenseHistoryReadState.Loading,
            is ExpenseHistoryReadState.Refreshing,
            -> markRecoveryBoundary()
            is ExpenseHistoryReadState.Ready -> {
                // While recovering, the Ready state captured before the retry is stale and is skipped.
                if (
                    !recoveryBoundaryRequired ||
                    recoveryBoundarySeen ||
                    readState !== recoveryReadyToIgnore
                ) {
                    // The first Ready accepted during recovery is itself the boundary. The skip
                    // above compares by identity, so an equal but newer Ready instance still
                    // passes.
                    if (recoveryBoundaryRequired) {
                        recoveryBoundarySeen = true
                        recoveryReadyToIgnore = null
                    }
                    reconcileCanonicalIndex(readState.index)
                }
            }
            is ExpenseHistoryReadState.Failed -> {
                // Stale data may confirm an exact match, but absence or conflict in it is not
                // acted on. The awaiting check comes afterwards because markSaved may already have
                // moved the stage to SAVED.
                readState.previous?.let(::acceptExactCanonicalOnly)
                val current = state.value as? ExpenseCreateUiState.Ready
                if (current?.operation == ExpenseCreateOperation.AWAITING_REFRESH) {
                    showRefreshFailed(capturedSessionId)
                }
            }
        }
    }

    private fun markRecoveryBoundary() {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (
            current.operation == ExpenseCreateOperation.AWAITING_REFRESH &&
            recoveryBoundaryRequired
        ) {
            recoveryBoundarySeen = true
            recoveryReadyToIgnore = null
        }
    }

    /**
     * EXACT confirms the save whatever the current stage, even during SAVING; mismatches go
     * through the gated handler.
     */
    private fun reconcileCanonicalIndex(index: ExpenseHistoryIndex) {
        val command = pendingCommand ?: return
        val status = index.createStatus(command)
        when (status) {
            CanonicalCreateStatus.EXACT -> markSaved(command.expenseId)
            CanonicalCreateStatus.ABSENT,
            CanonicalCreateStatus.CONFLICT,
            -> handleCanonicalMismatch(status)
        }
    }

    private fun acceptExactCanonicalOnly(index: ExpenseHistoryIndex) {
        val command = pendingCommand ?: return
        if (index.createStatus(command) == CanonicalCreateStatus.EXACT) {
            markSaved(command.expenseId)
        }
    }

    /**
     * Mismatches act only while awaiting a refresh and, when recovery is armed, only after the
     * boundary. COMMITTED shows a retryable refresh failure. UNKNOWN with a conflict issues a new
     * id. UNKNOWN and absent is treated as a write that never landed: the command is kept as
     * RETRYABLE and the form unlocks.
     */
    private fun handleCanonicalMismatch(status: CanonicalCreateStatus) {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        // This parses as: not awaiting, or (boundary required and not yet seen).
        if (
            current.operation != ExpenseCreateOperation.AWAITING_REFRESH ||
            recoveryBoundaryRequired && !recoveryBoundarySeen
        ) {
            return
        }
        when (savedPhase) {
            ExpenseCreateSavedPhase.COMMITTED -> publish(current.copy(operation = ExpenseCreateOperation.REFRESH_FAILED))
            ExpenseCreateSavedPhase.UNKNOWN -> when (status) {
                CanonicalCreateStatus.CONFLICT -> rotateExpenseId(current, ExpenseCreateValidation.CREATE_FAILED)
                else -> {
                    savedPhase = ExpenseCreateSavedPhase.RETRYABLE
                    recoveryBoundaryRequired = false
                    recoveryBoundarySeen = false
                    recoveryReadyToIgnore = null
                    publish(
                        current.copy(
                            operation = ExpenseCreateOperation.IDLE,
                            validation = ExpenseCreateValidation.SAVE_FAILED,
                        ),
                    )
                }
            }
            ExpenseCreateSavedPhase.DRAFT,
            ExpenseCreateSavedPhase.RETRYABLE,
            -> Unit
        }
    }

    private fun handleMutationResult(
        capturedSessionId: Long,
        command: CreateExpenseCommand,
        result: VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection>,
    ) {
        // Results are dropped for an old session or a moved id, and also when the history already
        // confirmed this id during SAVING.
        if (!isCurrent(capturedSessionId, command.expenseId)) {
            return
        }
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (current.savedExpenseId == command.expenseId) {
            return
        }
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                // COMMITTED is persisted together with AWAITING_REFRESH; the saved stage waits for
                // the history to show the exact expense.
                pendingCommand = command
                savedPhase = ExpenseCreateSavedPhase.COMMITTED
                publish(
                    current.copy(
                        operation = ExpenseCreateOperation.AWAITING_REFRESH,
                        validation = null,
                    ),
                )
                // An ABSENT Ready handled during SAVING was ignored, so the current read value is
                // checked again here. EXACT saves at once and CONFLICT fails the refresh. ABSENT
                // and in-flight reads wait for later states from the collector.
                when (val readState = historyReadPresenter.expenseHistoryReadState.value) {
                    is ExpenseHistoryReadState.Ready -> when (readState.index.createStatus(command)) {
                        CanonicalCreateStatus.EXACT -> markSaved(command.expenseId)
                        CanonicalCreateStatus.CONFLICT -> showRefreshFailed(capturedSessionId)
                        CanonicalCreateStatus.ABSENT -> Unit
                    }
                    is ExpenseHistoryReadState.Failed -> {
                        readState.previous?.let(::acceptExactCanonicalOnly)
                        if ((state.value as? ExpenseCreateUiState.Ready)?.savedExpenseId == null) {
                            showRefreshFailed(capturedSessionId)
                        }
                    }
                    ExpenseHistoryReadState.Loading,
                    is ExpenseHistoryReadState.Refreshing,
                    -> Unit
                }
                result.value.matches(command)
            }
            is VelvitixTransactionResult.Rejected -> when (result.reason) {
                // The id is taken, so a new id is issued and the draft stays for another save.
                ExpenseMutationRejection.ExpenseIdConflict -> rotateExpenseId(
                    current = current,
                    validation = ExpenseCreateValidation.CREATE_FAILED,
                )
                ExpenseMutationRejection.InvalidExpenseData,
                ExpenseMutationRejection.TargetNotFound,
                ExpenseMutationRejection.TargetVoided,
                ExpenseMutationRejection.TargetAlreadyReplaced,
                ExpenseMutationRejection.NoChanges,
                -> {
                    // Other rejections drop the command and return to an editable draft under the
                    // same id.
                    pendingCommand = null
                    savedPhase = ExpenseCreateSavedPhase.DRAFT
                    publish(
                        current.copy(
                            operation = ExpenseCreateOperation.IDLE,
                            validation = ExpenseCreateValidation.CREATE_FAILED,
                        ),
                    )
                }
            }
            is VelvitixTransactionResult.Failed -> handleWriteFailure(capturedSessionId, command)
        }
    }

    /**
     * A thrown or failed write keeps the command as RETRYABLE, so saving again with unchanged
     * fields resends it under the same id.
     */
    private fun handleWriteFailure(
        capturedSessionId: Long,
        command: CreateExpenseCommand,
    ) {
        if (!isCurrent(capturedSessionId, command.expenseId)) {
            return
        }
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (current.savedExpenseId == command.expenseId) {
            return
        }
        pendingCommand = command
        savedPhase = ExpenseCreateSavedPhase.RETRYABLE
        publish(
            current.copy(
                operation = ExpenseCreateOperation.IDLE,
                validation = ExpenseCreateValidation.SAVE_FAILED,
            ),
        )
    }

    /**
     * Confirms only when the pending command and the shown form both carry this id, so a late
     * match for a replaced id is ignored. The COMMITTED snapshot makes a later restore re-enter
     * recovery.
     */
    private fun markSaved(expenseId: UUID) {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (pendingCommand?.expenseId != expenseId || current.expenseId != expenseId) {
            return
        }
        savedPhase = ExpenseCreateSavedPhase.COMMITTED
        recoveryBoundaryRequired = false
        recoveryBoundarySeen = false
        recoveryReadyToIgnore = null
        publish(
            current.copy(
                operation = ExpenseCreateOperation.SAVED(expenseId),
                picker = ExpenseCreatePicker.NONE,
                validation = null,
            ),
        )
    }

    /**
     * Arms recovery in three steps. The current Ready is recorded to be skipped, an exact match in
     * it is accepted at once, and a new history read is requested only if the session is still
     * unsaved.
     */
    private fun retryCanonicalRead() {
        recoveryBoundaryRequired = true
        recoveryBoundarySeen = false
        val current = historyReadPresenter.expenseHistoryReadState.value
        recoveryReadyToIgnore = current as? ExpenseHistoryReadState.Ready
        (current as? ExpenseHistoryReadState.Ready)?.let { acceptExactCanonicalOnly(it.index) }
        val currentUi = state.value as? ExpenseCreateUiState.Ready
        if (currentUi != null && currentUi.savedExpenseId == null) {
            historyReadPresenter.retryExpenseHistoryRead()
        }
    }

    /**
     * Acts only on a pending refresh. An UNKNOWN write gives RECOVERY_FAILED, which keeps
     * dismissal blocked; a COMMITTED write gives REFRESH_FAILED, which does not.
     */
    private fun showRefreshFailed(capturedSessionId: Long) {
        if (!isCurrent(capturedSessionId)) {
            return
        }
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (current.operation != ExpenseCreateOperation.AWAITING_REFRESH) {
            return
        }
        publish(
            current.copy(
                operation = if (savedPhase == ExpenseCreateSavedPhase.UNKNOWN) {
                    ExpenseCreateOperation.RECOVERY_FAILED
                } else {
                    ExpenseCreateOperation.REFRESH_FAILED
                },
            ),
        )
    }

    private fun showPicker(picker: ExpenseCreatePicker) {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (!current.acceptsInput || current.picker != ExpenseCreatePicker.NONE) {
            return
        }
        publish(current.copy(picker = picker, validation = null))
    }

    private fun readyWithPicker(picker: ExpenseCreatePicker): ExpenseCreateUiState.Ready? {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return null
        if (!current.acceptsInput || current.picker != picker) {
            return null
        }
        return current
    }

    /**
     * A null expectedPicker accepts any picker, and an unchanged draft with no picker change is a
     * no-op. Changing the draft while a command is pending issues a new id and drops the command.
     * For example, after a failed save under id A, editing the note moves the form to id B in
     * DRAFT.
     */
    private fun updateDraft(
        expectedPicker: ExpenseCreatePicker? = null,
        nextPicker: ExpenseCreatePicker? = null,
        transform: (ExpenseCreateDraft) -> ExpenseCreateDraft,
    ) {
        val current = state.value as? ExpenseCreateUiState.Ready ?: return
        if (!current.acceptsInput) {
            return
        }
        if (expectedPicker != null && current.picker != expectedPicker) {
            return
        }
        val draft = transform(current.draft)
        if (draft == current.draft && nextPicker == null) {
            return
        }
        val expenseId = if (draft != current.draft && pendingCommand != null) {
            mutations.newExpenseId().also {
            activeExpenseId = it
            pendingCommand = null
            savedPhase = ExpenseCreateSavedPhase.DRAFT
            recoveryReadyToIgnore = null
            }
        } else {
            current.expenseId
        }
        activeDraft = draft
        publish(
            current.copy(
                expenseId = expenseId,
                draft = draft,
                picker = nextPicker ?: current.picker,
                validation = null,
            ),
        )
    }

    /**
     * Starts over with a new id while keeping the draft, and clears the pending command and
     * recovery state.
     */
    private fun rotateExpenseId(
        current: ExpenseCreateUiState.Ready,
        validation: ExpenseCreateValidation,
    ) {
        val expenseId = mutations.newExpenseId()
        activeExpenseId = expenseId
        pendingCommand = null
        savedPhase = ExpenseCreateSavedPhase.DRAFT
        recoveryBoundaryRequired = false
        recoveryBoundarySeen = false
        recoveryReadyToIgnore = null
        publish(
            current.copy(
                expenseId = expenseId,
                operation = ExpenseCreateOperation.IDLE,
                validation = validation,
            ),
        )
    }

    /**
     * Every Ready change passes through here, so the mirrors and the persisted snapshot follow the
     * published state.
     */
    private fun publish(next: ExpenseCreateUiState.Ready) {
        activeExpenseId = next.expenseId
        activeDraft = next.draft
        mutableState.value = next
        saveSnapshot()
    }

    /**
     * Skipped until activate has set both id and draft, as is the case right after beginSession.
     */
    private fun saveSnapshot() {
        val expenseId = activeExpenseId ?: return
        val draft = activeDraft ?: return
        savedState.save(
            ExpenseCreateSavedSnapshot(
                expenseId = expenseId,
                draft = draft,
                phase = savedPhase,
            ),
        )
    }

    private fun beginSession() {
        readJob?.cancel()
        mutationJob?.cancel()
        readJob = null
        mutationJob = null
        // incrementExact throws on overflow rather than wrapping around to a reused id.
        sessionId = Math.incrementExact(sessionId)
        activeExpenseId = null
        activeDraft = null
        pendingCommand = null
        savedPhase = ExpenseCreateSavedPhase.DRAFT
        recoveryBoundaryRequired = false
        recoveryBoundarySeen = false
        recoveryReadyToIgnore = null
        mutableState.value = ExpenseCreateUiState.Loading
    }

    /**
     * The snapshot is cleared after the jobs stop, and then the holder returns to Inactive.
     */
    private fun clearSession() {
        beginSession()
        savedState.clear()
        mutableState.value = ExpenseCreateUiState.Inactive
    }

    /**
     * With the default expenseId, the id comparison is always true, so only the session is
     * checked.
     */
    private fun isCurrent(
        capturedSessionId: Long,
        expenseId: UUID? = activeExpenseId,
    ): Boolean = sessionId == capturedSessionId && activeExpenseId == expenseId
}
