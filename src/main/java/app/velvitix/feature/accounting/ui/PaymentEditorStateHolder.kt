/*
 * Drives a payment-entry editor over a shared client-accounting read flow and a ledger mutator,
 * exposing one StateFlow of PaymentEditorUiState. A session starts through activate (a client
 * route, optionally bound to one appointment) or activateGeneral (the client is picked later with
 * selectClient); each start cancels the running jobs and bumps sessionId, so late coroutine
 * results from older sessions are dropped. save turns the draft into a RecordPaymentCommand under
 * a stable entry id, runs it on coroutineScope, then waits for a read projection that contains the
 * matching ledger entry before reporting Saved. Every Ready state goes out through publish, which
 * also writes a snapshot to savedState so that activation can restore the draft and the in-flight
 * write.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.feature.accounting.data.ClientLedgerMutationCommit
import app.velvitix.feature.accounting.data.ClientLedgerMutationRejection
import app.velvitix.feature.accounting.data.ClientLedgerMutator
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.domain.ClientLedgerPaymentContext
import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.accounting.domain.matchesPaymentCommand
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Must be driven from one thread or dispatcher: the mutable fields below are read and written both
 * by the public methods and by coroutines launched on coroutineScope, with no locking.
 */
internal class PaymentEditorStateHolder(
    private val readState: StateFlow<ClientAccountingReadUiState>,
    private val retryRead: () -> Unit,
    private val retryCoordinator: ClientAccountingReadRetryCoordinator,
    private val mutations: ClientLedgerMutator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val savedState: PaymentEditorSavedState = EmptyPaymentEditorSavedState,
) {
    /**
     * Starts Inactive and returns to Inactive only through clearSession.
     */
    private val mutableState =
        MutableStateFlow<PaymentEditorUiState>(PaymentEditorUiState.Inactive)
    val state: StateFlow<PaymentEditorUiState> = mutableState.asStateFlow()

    /**
     * Counter captured by every launched coroutine; beginSession, selectClient and clearSession
     * raise it, so any callback holding an older value is ignored by isCurrent.
     * Math.incrementExact throws on overflow instead of wrapping back to a value an old coroutine
     * might still hold.
     */
    private var sessionId = 0L
    private var readJob: Job? = null
    private var mutationJob: Job? = null
    private var retryJob: Job? = null
    private var activeClientId: UUID? = null
    private var activeFixedAppointmentId: UUID? = null
    private var isGeneralSession = false
    /**
     * Entry id for the next write. It stays the same across failed retries, so a write that may
     * already have landed is re-sent under the same id. It is replaced whenever the draft, client
     * or outcome makes that id unusable.
     */
    private var activeEntryId: UUID? = null
    private var activeZoneId: ZoneId? = null
    /**
     * Snapshot from savedState. It is used only until the first projection is shown, to seed the
     * draft and to rebuild an interrupted command.
     */
    private var restoredSnapshot: PaymentEditorSavedSnapshot? = null
    /**
     * True once save has started a write for the current entry id. A write may then exist in the
     * ledger even if no result was received.
     */
    private var hasAttemptedWrite = false
    /**
     * Command sent but not yet confirmed; save reuses it as long as it still matches the draft.
     */
    private var pendingCommand: RecordPaymentCommand? = null
    /**
     * Command the mutator reported as committed, kept until a read projection confirms the stored
     * entry.
     */
    private var committedCommand: RecordPaymentCommand? = null

    /**
     * Returns the selected client id, or null when no client is chosen yet or activation failed.
     * Calling it again while a general session is live leaves that session untouched; a session
     * that is Inactive or LoadFailed is started over.
     */
    fun activateGeneral(): UUID? {
        if (
            isGeneralSession &&
            mutableState.value !is PaymentEditorUiState.Inactive &&
            mutableState.value !is PaymentEditorUiState.LoadFailed
        ) return activeClientId

        beginSession(clientId = null, fixedAppointmentId = null, isGeneralSession = true)
        val saved = savedState.restoreGeneral()
        restoredSnapshot = saved
        activeClientId = saved?.clientId
        // A restored entry id is kept, so a write interrupted before a process restart is looked
        // up under the same id rather than duplicated.
        activeEntryId = saved?.entryId ?: mutations.newEntryId()
        hasAttemptedWrite = saved?.hasAttemptedWrite == true
        // When the zone id cannot be read, readZoneIdOrFail has already published LoadFailed, so
        // this only returns.
        activeZoneId = readZoneIdOrFail(activeClientId) ?: return activeClientId
        // With no client chosen there is nothing to read: the editor goes straight to a fresh
        // Ready with null content, which save refuses until selectClient loads a client.
        val clientId = activeClientId ?: run {
            val draft = saved?.draft ?: initialGeneralDraft()
            publish(
                PaymentEditorUiState.Ready(
                    content = null,
                    draft = draft,
                    zoneId = checkNotNull(activeZoneId),
                    isReadFresh = true,
                    isGeneral = true,
                ),
            )
            return activeClientId
        }
        startRead(clientId)
        return clientId
    }

    /**
     * A repeated call for the same non-general route is ignored only while its read job is still
     * collecting; otherwise the whole session is rebuilt from savedState.
     */
    fun activate(clientId: UUID, fixedAppointmentId: UUID? = null) {
        if (
            !isGeneralSession &&
            activeClientId == clientId &&
            activeFixedAppointmentId == fixedAppointmentId &&
            readJob?.isActive == true
        ) return
        beginSession(clientId, fixedAppointmentId, isGeneralSession = false)
        val saved = savedState.restore(clientId, fixedAppointmentId)
        restoredSnapshot = saved
        activeEntryId = saved?.entryId ?: mutations.newEntryId()
        hasAttemptedWrite = saved?.hasAttemptedWrite == true
        activeZoneId = readZoneIdOrFail(clientId) ?: return
        startRead(clientId)
    }

    /**
     * Switches the client inside a general session and returns the old and new ids, or null when
     * nothing may change. Picking the client that is already shown returns (id, id) without
     * reloading.
     */
    fun selectClient(clientId: UUID): PaymentClientSelection? {
        val current = mutableState.value as? PaymentEditorUiState.Ready ?: return null
        // Refused outside a general session, while input is blocked (for example during a save),
        // or when the client is already selected; the return below tells the last case apart from
        // the others.
        if (
            !isGeneralSession ||
            !current.acceptsInput ||
            current.content?.client?.id == clientId
        ) {
            return if (
                isGeneralSession &&
                current.acceptsInput &&
                current.content?.client?.id == clientId
            ) PaymentClientSelection(clientId, clientId) else null
        }

        val oldClientId = activeClientId
        // Jobs are cancelled and sessionId is raised so no read or mutation result for the
        // previous client can reach the new state.
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        // A fresh entry id is needed only if the old one may already be attached to a write. An
        // untouched id can carry over to the new client.
        if (hasAttemptedWrite || pendingCommand != null || committedCommand != null) {
            activeEntryId = mutations.newEntryId()
        }
        activeClientId = clientId
        activeFixedAppointmentId = null
        hasAttemptedWrite = false
        pendingCommand = null
        committedCommand = null
        // Amount, note and date carry over, but the context is cleared because context options
        // belong to the previous client.
        val nextDraft = current.draft.copy(selectedContextId = null)
        val snapshot = PaymentEditorSavedSnapshot(
            clientId = clientId,
            entryId = checkNotNull(activeEntryId),
            draft = nextDraft,
            hasAttemptedWrite = false,
            isGeneral = true,
        )
        restoredSnapshot = snapshot
        // Saved directly rather than through publish, because the state becomes Loading next and
        // publish only stores Ready states.
        savedState.save(snapshot)
        startRead(clientId)
        return PaymentClientSelection(oldClientId, clientId)
    }

    /**
     * The collecting coroutine runs until it is cancelled. It forwards every emission of the
     * shared read flow, and handleReadState filters them by session and request.
     */
    private fun startRead(clientId: UUID) {
        mutableState.value = PaymentEditorUiState.Loading(clientId, activeFixedAppointmentId)
        val currentSession = sessionId
        readJob = coroutineScope.launch {
            readState.collect { value -> handleReadState(currentSession, clientId, value) }
        }
    }

    /**
     * A DEVICE_SETTINGS_READ failure happened before any read was started, so the matching
     * activation is run again. Any other failure asks the shared read to retry, and the running
     * collector picks up its new values.
     */
    fun retryLoad() {
        val failure = (mutableState.value as? PaymentEditorUiState.LoadFailed)?.failure
        if (failure == PaymentEditorLoadFailure.DEVICE_SETTINGS_READ) {
            if (isGeneralSession) activateGeneral() else activeClientId?.let { activate(it, activeFixedAppointmentId) }
            return
        }
        val clientId = activeClientId ?: return
        // Loading is shown only when recovering from LoadFailed. A stale Ready keeps its content
        // while the retry runs.
        if (mutableState.value is PaymentEditorUiState.LoadFailed) {
            mutableState.value = PaymentEditorUiState.Loading(clientId, activeFixedAppointmentId)
        }
        retryRead()
    }

    /**
     * Editing the amount clears validation, because most validations concern the amount or its
     * context. A note edit below leaves validation as it is.
     */
    fun updateAmount(value: String) = updateDraft(
        clearValidation = true,
        expectedOverlay = null,
        nextOverlay = PaymentEditorOverlay.None,
    ) { it.copy(amountText = value) }

    fun updateNote(value: String) = updateDraft(
        clearValidation = false,
        expectedOverlay = null,
        nextOverlay = PaymentEditorOverlay.None,
    ) { it.copy(note = value) }

    fun openDatePicker() = showOverlay(PaymentEditorOverlay.DatePicker)

    /**
     * The date picker hands over to the time picker: a valid date moves the overlay from
     * DatePicker to TimePicker. A null from selectDateOrNull leaves the picker open and the draft
     * unchanged.
     */
    fun selectDate(value: LocalDate) {
        val current = readyWithOverlay(PaymentEditorOverlay.DatePicker) ?: return
        val instant = PaymentDateTimeSelection.selectDateOrNull(
            current.draft.occurredAt,
            value,
            current.zoneId,
        ) ?: return
        updateDraft(
            clearValidation = false,
            expectedOverlay = PaymentEditorOverlay.DatePicker,
            nextOverlay = PaymentEditorOverlay.TimePicker,
        ) { it.copy(occurredAt = instant) }
    }

    /**
     * A valid time closes the overlay; a null from selectTimeOrNull leaves the time picker open.
     */
    fun selectTime(value: LocalTime) {
        val current = readyWithOverlay(PaymentEditorOverlay.TimePicker) ?: return
        val instant = PaymentDateTimeSelection.selectTimeOrNull(
            current.draft.occurredAt,
            value,
            current.zoneId,
        ) ?: return
        updateDraft(
            clearValidation = false,
            expectedOverlay = PaymentEditorOverlay.TimePicker,
            nextOverlay = PaymentEditorOverlay.None,
        ) { it.copy(occurredAt = instant) }
    }

    /**
     * On a fixed-appointment route the context is set by initialDraft and cannot be changed.
     */
    fun openContextPicker() {
        if (activeFixedAppointmentId != null) return
        showOverlay(PaymentEditorOverlay.ContextPicker)
    }

    /**
     * A null value clears the context. An id not among the loaded paymentContextOptions is ignored
     * and the picker stays open.
     */
    fun selectContext(value: PaymentContextOptionId?) {
        if (activeFixedAppointmentId != null) return
        val current = readyWithOverlay(PaymentEditorOverlay.ContextPicker) ?: return
        val content = current.content ?: return
        val selected = value?.let { selectedId ->
            content.paymentContextOptions.firstOrNull { option -> option.id == selectedId }
        }
        // Choosing an option with an outstanding amount fills the amount with that amount
        // formatted as rubles. Options without one keep the amount already typed.
        if (value != null && selected == null) return
        updateDraft(
            clearValidation = true,
            expectedOverlay = PaymentEditorOverlay.ContextPicker,
            nextOverlay = PaymentEditorOverlay.None,
        ) {
            it.copy(
                selectedContextId = value,
                amountText = selected?.outstandingAmountMinor?.let(MoneyInputText::rubles)
                    ?: it.amountText,
            )
        }
    }

    /**
     * Unlike the other overlay changes this does not check acceptsInput, so an overlay can be
     * closed at any time.
     */
    fun dismissOverlay() = updateReady { it.copy(overlay = PaymentEditorOverlay.None) }

    /**
     * Validates the draft, builds or reuses the command, then records the payment asynchronously.
     * Every refusal publishes a validation and never starts a write.
     */
    fun save() {
        val ready = mutableState.value as? PaymentEditorUiState.Ready ?: return
        // A stale read could hide an archived client or a context that is no longer available, so
        // saving waits for fresh content.
        if (ready.operation != PaymentEditorOperation.Idle || !ready.isReadFresh) return
        val content = ready.content ?: return
        if (content.client.isArchived) {
            publish(ready.copy(validation = PaymentEditorValidation.CLIENT_ARCHIVED))
            return
        }
        // The POSITIVE policy rejects zero as well as unparsable text.
        val amount = MoneyInputParser.parseRublesMinorResult(
            ready.draft.amountText,
            MoneyInputPolicy.POSITIVE,
        ) as? MoneyInputParseResult.Success ?: run {
            publish(ready.copy(validation = PaymentEditorValidation.INVALID_AMOUNT))
            return
        }
        val paymentContext = when (val id = ready.draft.selectedContextId) {
            null -> ClientLedgerPaymentContext.None
            is PaymentContextOptionId.Appointment -> {
                // The route's own appointment passes when both the route and the loaded fixed
                // context point at this id. Any other appointment must still be found as
                // selectedContext in the current content.
                val fixedContext = ready.fixedAppointmentContext
                if (
                    ready.fixedAppointmentId != id.value ||
                    fixedContext?.appointment?.id != id.value
                ) {
                    // The fixed appointment check above failed, so the appointment has to be among
                    // the selectable contexts.
                    if (ready.selectedContext == null) {
                        publish(ready.copy(validation = PaymentEditorValidation.APPOINTMENT_UNAVAILABLE))
                        return
                    }
                }
                ClientLedgerPaymentContext.Appointment(id.value)
            }
            is PaymentContextOptionId.ClientPackage -> {
                if (ready.selectedContext == null) {
                    publish(ready.copy(validation = PaymentEditorValidation.PACKAGE_UNAVAILABLE))
                    return
                }
                ClientLedgerPaymentContext.ClientPackage(id.value)
            }
        }
        // A pending command is reused so a retry after a failed transaction keeps its entry id.
        // When it no longer matches the draft, the branch below clears it, so the recursive call
        // builds a fresh one.
        val command = pendingCommand ?: RecordPaymentCommand(
            entryId = checkNotNull(activeEntryId),
            clientId = content.client.id,
            amountMinor = amount.amountMinor,
            occurredAt = ready.draft.occurredAt,
            note = DomainText.optional(ready.draft.note),
            context = paymentContext,
            requiresAppointmentEligibility = activeFixedAppointmentId != null,
        )
        // A pending command built from an older draft is dropped and rebuilt with a new entry id.
        if (!command.matches(ready, amount.amountMinor, paymentContext)) {
            rotateOperationId()
            save()
            return
        }
        // hasAttemptedWrite is set before publish so that the snapshot written with the Saving
        // state records that a write may be in flight.
        pendingCommand = command
        hasAttemptedWrite = true
        publish(ready.copy(
            operation = PaymentEditorOperation.Saving,
            validation = null,
            overlay = PaymentEditorOverlay.None,
        ))
        // The session is captured at launch; handleMutationResult ignores the result if the user
        // has since switched sessions or clients.
        val currentSession = sessionId
        mutationJob = coroutineScope.launch {
            val result = mutations.recordPayment(command)
            handleMutationResult(currentSession, command, result)
        }
    }

    /**
     * Retries the read that confirms a committed payment. It acts only in RefreshFailed with a
     * committed command and no retry already running.
     */
    fun retryCommittedRefresh() {
        val ready = mutableState.value as? PaymentEditorUiState.Ready ?: return
        val command = committedCommand ?: return
        if (ready.operation != PaymentEditorOperation.RefreshFailed || retryJob?.isActive == true) return
        publish(ready.copy(operation = PaymentEditorOperation.AwaitingRefresh))
        val request = activePaymentRequest(command.clientId)
        val currentSession = sessionId
        retryJob = coroutineScope.launch {
            // Saved is shown only when the refreshed ledger holds an entry matching the command. A
            // missing or different entry, a failed read and NotFound all lead back to
            // RefreshFailed.
            when (val result = retryCoordinator.retryClientAccountingAndAwaitResult(request)) {
                is ClientAccountingReadRetryResult.Ready -> {
                    // The session may have changed while awaiting the retry, so a result for an
                    // old session must not mark anything saved.
                    if (!isCurrent(currentSession, command.clientId)) return@launch
                    val persisted = result.content.ledgerEntriesById[command.entryId]
                    if (persisted?.matchesPaymentCommand(command) == true) {
                        markSaved(command.entryId)
                    } else {
                        showRefreshFailed(currentSession, command.clientId)
                    }
                }
                ClientAccountingReadRetryResult.Failed,
                ClientAccountingReadRetryResult.NotFound,
                -> showRefreshFailed(currentSession, command.clientId)
            }
        }
    }

    /**
     * Closes a client-route editor and reports whether it was closed. It refuses while a write is
     * in flight or awaiting confirmation, so the outcome of that write is not lost; RefreshFailed
     * may be dismissed.
     */
    fun requestDismiss(
        clientId: UUID,
        fixedAppointmentId: UUID? = null,
    ): Boolean {
        // General sessions close only through requestGeneralDismiss, and a request for a different
        // route is ignored.
        if (isGeneralSession || !matchesActiveRoute(clientId, fixedAppointmentId)) return false
        val operation = (mutableState.value as? PaymentEditorUiState.Ready)?.operation
        // A state that is not Ready has a null operation, so Loading and LoadFailed can always be
        // dismissed.
        return if (
            operation != PaymentEditorOperation.Saving &&
            operation != PaymentEditorOperation.AwaitingRefresh
        ) {
            clearSession()
            true
        } else {
            false
        }
    }

    /**
     * General-session counterpart of requestDismiss, with the same rule for operations in flight.
     */
    fun requestGeneralDismiss(): Boolean {
        if (!isGeneralSession) return false
        val operation = (mutableState.value as? PaymentEditorUiState.Ready)?.operation
        if (operation == PaymentEditorOperation.Saving || operation == PaymentEditorOperation.AwaitingRefresh) return false
        clearSession()
        return true
    }

    /**
     * Ends a client-route session once the caller has handled the saved entry. The entry id must
     * match the current Ready state's savedEntryId, so an acknowledgement for another entry is
     * ignored.
     */
    fun consumeSave(clientId: UUID, entryId: UUID, fixedAppointmentId: UUID? = null): Boolean {
        if (isGeneralSession || !matchesActiveRoute(clientId, fixedAppointmentId)) return false
        val current = mutableState.value as? PaymentEditorUiState.Ready ?: return false
        if (current.savedEntryId != entryId) return false
        clearSession()
        return true
    }

    /**
     * General-session counterpart of consumeSave.
     */
    fun consumeGeneralSave(entryId: UUID): Boolean {
        if (!isGeneralSession) return false
        val current = mutableState.value as? PaymentEditorUiState.Ready ?: return false
        if (current.savedEntryId != entryId) return false
        clearSession()
        return true
    }

    /**
     * Resets all session fields and cancels every job, but, unlike clearSession, keeps savedState,
     * because the callers restore a snapshot from it right after.
     */
    private fun beginSession(
        clientId: UUID?,
        fixedAppointmentId: UUID?,
        isGeneralSession: Boolean,
    ) {
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        sessionId = Math.incrementExact(sessionId)
        this.isGeneralSession = isGeneralSession
        activeClientId = clientId
        activeFixedAppointmentId = fixedAppointmentId
        activeEntryId = null
        activeZoneId = null
        restoredSnapshot = null
        hasAttemptedWrite = false
        pendingCommand = null
        committedCommand = null
    }

    /**
     * Applies one emission of the shared read flow. Values for another session, client or request
     * are dropped, since the flow also carries reads this editor did not ask for.
     */
    private fun handleReadState(
        currentSession: Long,
        clientId: UUID,
        value: ClientAccountingReadUiState,
    ) {
        if (!isCurrent(currentSession, clientId)) return
        // Requests are compared by equality, so a read of the same client without this route's
        // fixed appointment does not count.
        val expectedRequest = activePaymentRequest(clientId)
        when (value) {
            ClientAccountingReadUiState.Inactive -> Unit
            is ClientAccountingReadUiState.Loading -> {
                // A new load for this request marks an existing Ready as stale, which blocks save,
                // instead of replacing it with Loading.
                if (value.request == expectedRequest) showLoadingOrStale(clientId)
            }
            is ClientAccountingReadUiState.Ready -> {
                if (value.content.request == expectedRequest) {
                    showProjection(value.content, isFresh = true)
                }
            }
            is ClientAccountingReadUiState.Refreshing -> {
                // Refreshing shows its previous projection as stale content.
                if (value.previous.request == expectedRequest) {
                    showProjection(value.previous, isFresh = false)
                }
            }
            is ClientAccountingReadUiState.Failed -> {
                if (value.request != expectedRequest) return
                // Falls back to the content already on screen, so a failed refresh of a loaded
                // editor stays usable as stale content.
                val previous = value.previous
                    ?: (mutableState.value as? PaymentEditorUiState.Ready)?.content
                if (previous == null) {
                    mutableState.value = PaymentEditorUiState.LoadFailed(
                        clientId = clientId,
                        failure = value.failure.toPaymentLoadFailure(),
                        fixedAppointmentId = activeFixedAppointmentId,
                    )
                    return
                }
                showProjection(previous, isFresh = false)
                val current = mutableState.value as? PaymentEditorUiState.Ready
                // A failed read while awaiting confirmation of a committed write becomes
                // RefreshFailed, which enables retryCommittedRefresh.
                if (current?.operation == PaymentEditorOperation.AwaitingRefresh) {
                    publish(current.copy(operation = PaymentEditorOperation.RefreshFailed))
                }
            }
            is ClientAccountingReadUiState.NotFound -> {
                if (value.request != expectedRequest) return
                val current = mutableState.value as? PaymentEditorUiState.Ready
                // Once a write has committed, a missing client must not replace the editor with
                // LoadFailed; it becomes a failed refresh and can be retried.
                if (current?.operation == PaymentEditorOperation.AwaitingRefresh) {
                    publish(current.copy(
                        isReadFresh = false,
                        operation = PaymentEditorOperation.RefreshFailed,
                    ))
                } else {
                    mutableState.value = PaymentEditorUiState.LoadFailed(
                        clientId = clientId,
                        failure = PaymentEditorLoadFailure.NOT_FOUND,
                        fixedAppointmentId = activeFixedAppointmentId,
                    )
                }
            }
        }
    }

    /**
     * Keeps an existing Ready with isReadFresh false, or shows Loading when nothing has loaded
     * yet.
     */
    private fun showLoadingOrStale(clientId: UUID) {
        val current = mutableState.value as? PaymentEditorUiState.Ready
        mutableState.value = current?.copy(isReadFresh = false) ?: PaymentEditorUiState.Loading(
            clientId = clientId,
            fixedAppointmentId = activeFixedAppointmentId,
        )
    }

    /**
     * Merges a projection into the state and settles any write that is in flight, committed or
     * restored, by looking up its entry id in the ledger.
     */
    private fun showProjection(
        content: ClientAccountingProjection,
        isFresh: Boolean,
    ) {
        val clientId = activeClientId ?: return
        // The projection must belong to the active client and request; a late projection for a
        // previous client is dropped.
        if (content.client.id != clientId || content.request != activePaymentRequest(clientId)) return
        val fixedContext = content.fixedAppointmentContext
        val fixedIneligible =
            fixedContext != null && !fixedContext.isPaymentEligible
        // An ineligible fixed appointment with no write attempted means the route cannot take a
        // payment. When a write was attempted, the ledger is checked first, because a payment that
        // has landed is reported as saved.
        if (fixedIneligible && !hasAttemptedWrite) {
            restoredSnapshot = null
            mutableState.value = PaymentEditorUiState.LoadFailed(
                clientId = clientId,
                failure = PaymentEditorLoadFailure.NOT_FOUND,
                fixedAppointmentId = activeFixedAppointmentId,
            )
            return
        }

        // The first projection builds Ready from the restored draft or from initialDraft; later
        // projections only replace content and freshness, so edits made in between are kept.
        val current = mutableState.value as? PaymentEditorUiState.Ready
        val base = current?.copy(content = content, isReadFresh = isFresh) ?: PaymentEditorUiState.Ready(
            content = content,
            draft = restoredSnapshot?.draft ?: initialDraft(content),
            zoneId = checkNotNull(activeZoneId),
            isReadFresh = isFresh,
            isGeneral = isGeneralSession,
        )
        // Priority runs from committed, to pending, to a command rebuilt from a restored snapshot.
        // For example, after a restart with hasAttemptedWrite true, the draft is rebuilt into a
        // command under the restored entry id.
        val pending =
            committedCommand ?: pendingCommand ?: restoredCommandOrNull(base)
        val persisted = pending?.let { content.ledgerEntriesById[it.entryId] }
        when {
            // A stored entry that matches the command settles the write as Saved, whatever the
            // current operation is.
            pending != null && persisted?.matchesPaymentCommand(pending) == true -> {
                committedCommand = pending
                publish(base.copy(operation = PaymentEditorOperation.Saved(pending.entryId)))
            }
            // A write was attempted, but no matching entry exists and the appointment is no longer
            // eligible: the saved snapshot is cleared so the stale draft is not restored again.
            fixedIneligible -> {
                pendingCommand = null
                committedCommand = null
                hasAttemptedWrite = false
                restoredSnapshot = null
                savedState.clear()
                mutableState.value = PaymentEditorUiState.LoadFailed(
                    clientId = clientId,
                    failure = PaymentEditorLoadFailure.NOT_FOUND,
                    fixedAppointmentId = activeFixedAppointmentId,
                )
                return
            }
            // The entry id is taken by a ledger entry with different data, so the write cannot be
            // confirmed; a new id is issued and CREATE_FAILED shown with the draft kept.
            pending != null && persisted != null -> {
                pendingCommand = null
                committedCommand = null
                hasAttemptedWrite = false
                activeEntryId = mutations.newEntryId()
                publish(base.copy(
                    operation = PaymentEditorOperation.Idle,
                    validation = PaymentEditorValidation.CREATE_FAILED,
                ))
            }
            else -> publish(base)
        }
        // Cleared after the first projection, so the restored draft and command are applied only
        // once.
        restoredSnapshot = null
    }

    /**
     * Rebuilds the command an interrupted session may have sent, from the restored draft and entry
     * id. It returns null unless a write was attempted and the draft has a parsable amount and
     * content. The context comes from the id alone and is not checked against the loaded options
     * as save does.
     */
    private fun restoredCommandOrNull(
        ready: PaymentEditorUiState.Ready,
    ): RecordPaymentCommand? {
        if (!hasAttemptedWrite) return null
        val amount = ready.parsedAmountMinor ?: return null
        val context = ready.draft.selectedContextId.toPaymentContext()
        val content = ready.content ?: return null
        val command = RecordPaymentCommand(
            entryId = checkNotNull(activeEntryId),
            clientId = content.client.id,
            amountMinor = amount,
            occurredAt = ready.draft.occurredAt,
            note = DomainText.optional(ready.draft.note),
            context = context,
            requiresAppointmentEligibility = activeFixedAppointmentId != null,
        )
        // Stored as pending so that a later save reuses this entry id, unless the draft has
        // changed since.
        pendingCommand = command
        return command
    }

    /**
     * Turns the mutator's outcome into the editor state. A commit waits for read confirmation, a
     * known rejection frees the entry id, and a transaction failure keeps it for a retry.
     */
    private fun handleMutationResult(
        currentSession: Long,
        command: RecordPaymentCommand,
        result: VelvitixTransactionResult<ClientLedgerMutationCommit, ClientLedgerMutationRejection>,
    ) {
        // Results for an earlier session or another client are dropped.
        if (!isCurrent(currentSession, command.clientId)) return
        val current = mutableState.value as? PaymentEditorUiState.Ready ?: return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                // A committed entry that differs from the command sent is treated as a failed
                // create, not as saved.
                if (!commit.entry.matchesPaymentCommand(command)) {
                    showKnownRejection(current, PaymentEditorValidation.CREATE_FAILED)
                    return
                }
                // Saved is normally reported only once a projection with the entry arrives through
                // showProjection. The check below covers content that already holds a matching
                // entry.
                committedCommand = command
                publish(current.copy(operation = PaymentEditorOperation.AwaitingRefresh))
                val persisted = current.content?.ledgerEntriesById?.get(command.entryId)
                if (persisted?.matchesPaymentCommand(command) == true) markSaved(command.entryId)
            }
            is VelvitixTransactionResult.Rejected -> {
                when (result.reason) {
                    // A vanished client ends the editor with LoadFailed, the same as a read that
                    // finds no client.
                    ClientLedgerMutationRejection.ClientNotFound -> {
                        mutableState.value = PaymentEditorUiState.LoadFailed(
                            clientId = command.clientId,
                            failure = PaymentEditorLoadFailure.NOT_FOUND,
                            fixedAppointmentId = activeFixedAppointmentId,
                        )
                    }
                    ClientLedgerMutationRejection.ClientArchived -> {
                        showKnownRejection(current, PaymentEditorValidation.CLIENT_ARCHIVED)
                    }
                    ClientLedgerMutationRejection.InvalidAmount -> {
                        showKnownRejection(current, PaymentEditorValidation.INVALID_AMOUNT)
                    }
                    ClientLedgerMutationRejection.ContextNotFound,
                    ClientLedgerMutationRejection.ContextBelongsToDifferentClient,
                    ClientLedgerMutationRejection.ContextUnavailable,
                    -> {
                        // All three context rejections map to the validation for the kind of
                        // context that was sent; with no context, only a generic create failure
                        // can be shown.
                        val validation = when (command.context) {
                            is ClientLedgerPaymentContext.Appointment ->
                                PaymentEditorValidation.APPOINTMENT_UNAVAILABLE
                            is ClientLedgerPaymentContext.ClientPackage ->
                                PaymentEditorValidation.PACKAGE_UNAVAILABLE
                            ClientLedgerPaymentContext.None ->
                                PaymentEditorValidation.CREATE_FAILED
                        }
                        showKnownRejection(current, validation)
                    }
                    else -> {
                        // Any other rejection reason also counts as a known rejection, so the
                        // entry id is rotated.
                        showKnownRejection(current, PaymentEditorValidation.CREATE_FAILED)
                    }
                }
            }
            is VelvitixTransactionResult.Failed -> {
                // A failed transaction may not be final, so pendingCommand, hasAttemptedWrite and
                // the entry id stay: the next save re-sends the same command, and a later
                // projection can still settle it.
                publish(current.copy(
                    operation = PaymentEditorOperation.Idle,
                    validation = PaymentEditorValidation.SAVE_FAILED,
                ))
            }
        }
    }

    /**
     * Used when the mutator is known not to have written the entry: all write tracking is cleared
     * and a fresh entry id issued, so the next save is a new write. The draft stays for
     * correction.
     */
    private fun showKnownRejection(
        current: PaymentEditorUiState.Ready,
        validation: PaymentEditorValidation,
    ) {
        pendingCommand = null
        committedCommand = null
        hasAttemptedWrite = false
        activeEntryId = mutations.newEntryId()
        publish(current.copy(
            operation = PaymentEditorOperation.Idle,
            validation = validation,
        ))
    }

    /**
     * Also clears validation and closes any overlay, so the Saved screen carries no leftover
     * editor UI.
     */
    private fun markSaved(entryId: UUID) {
        updateReady {
            it.copy(
                operation = PaymentEditorOperation.Saved(entryId),
                validation = null,
                overlay = PaymentEditorOverlay.None,
            )
        }
    }

    /**
     * Checks isCurrent itself because it is called from a coroutine that may outlive its session.
     */
    private fun showRefreshFailed(currentSession: Long, clientId: UUID) {
        if (!isCurrent(currentSession, clientId)) return
        updateReady { it.copy(operation = PaymentEditorOperation.RefreshFailed) }
    }

    /**
     * Only one overlay can be open at a time, and none while input is blocked; a request that
     * breaks either rule leaves the state unchanged.
     */
    private fun showOverlay(overlay: PaymentEditorOverlay) = updateReady {
        if (!it.acceptsInput || it.overlay != PaymentEditorOverlay.None) it
        else it.copy(overlay = overlay)
    }

    /**
     * Returns the Ready state only when input is allowed and the given overlay is the one open;
     * the picker selection methods depend on this.
     */
    private fun readyWithOverlay(
        overlay: PaymentEditorOverlay,
    ): PaymentEditorUiState.Ready? =
        (mutableState.value as? PaymentEditorUiState.Ready)
            ?.takeIf { it.acceptsInput && it.overlay == overlay }

    /**
     * Shared edit path. With expectedOverlay null the edit works under any overlay and keeps it;
     * otherwise that overlay must be open, and it is replaced by nextOverlay.
     */
    private fun updateDraft(
        clearValidation: Boolean,
        expectedOverlay: PaymentEditorOverlay?,
        nextOverlay: PaymentEditorOverlay,
        transform: (PaymentEditorDraft) -> PaymentEditorDraft,
    ) {
        val current = mutableState.value as? PaymentEditorUiState.Ready ?: return
        if (!current.acceptsInput) return
        if (expectedOverlay != null && expectedOverlay != current.overlay) return
        val next = transform(current.draft)
        // An unchanged draft is skipped for plain edits, but a picker selection still publishes so
        // that the overlay moves on, for example choosing the current date still opens the time
        // picker.
        if (next == current.draft && expectedOverlay == null) return
        // Once a write was attempted, an edited draft must not go out under the id of a write that
        // may have landed, so the id is rotated and write tracking reset.
        if (hasAttemptedWrite && next != current.draft) rotateOperationId()
        publish(current.copy(
            draft = next,
            validation = if (clearValidation) null else current.validation,
            overlay = expectedOverlay?.let { nextOverlay } ?: current.overlay,
        ))
    }

    /**
     * Starts a fresh write identity: new entry id, and no pending, committed or attempted write.
     */
    private fun rotateOperationId() {
        activeEntryId = mutations.newEntryId()
        hasAttemptedWrite = false
        pendingCommand = null
        committedCommand = null
    }

    private fun updateReady(
        transform: (PaymentEditorUiState.Ready) -> PaymentEditorUiState.Ready,
    ) {
        val ready = mutableState.value as? PaymentEditorUiState.Ready ?: return
        publish(transform(ready))
    }

    /**
     * Every Ready update also persists a snapshot so the draft and write status survive a restart.
     * With no entry id (before activation, or after clearSession) nothing is saved.
     */
    private fun publish(ready: PaymentEditorUiState.Ready) {
        mutableState.value = ready
        val entryId = activeEntryId ?: return
        savedState.save(
            PaymentEditorSavedSnapshot(
                clientId = activeClientId,
                fixedAppointmentId = activeFixedAppointmentId,
                entryId = entryId,
                draft = ready.draft,
                hasAttemptedWrite = hasAttemptedWrite,
                isGeneral = isGeneralSession,
            ),
        )
    }

    /**
     * Ends the session entirely: cancels jobs, invalidates outstanding callbacks, wipes savedState
     * and returns to Inactive.
     */
    private fun clearSession() {
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        sessionId = Math.incrementExact(sessionId)
        isGeneralSession = false
        activeClientId = null
        activeFixedAppointmentId = null
        activeEntryId = null
        activeZoneId = null
        restoredSnapshot = null
        hasAttemptedWrite = false
        pendingCommand = null
        committedCommand = null
        savedState.clear()
        mutableState.value = PaymentEditorUiState.Inactive
    }

    /**
     * Both values must match; selectClient keeps the general session but changes the client, so
     * the client check catches its stale callbacks.
     */
    private fun isCurrent(currentSession: Long, clientId: UUID): Boolean =
        sessionId == currentSession && activeClientId == clientId

    /**
     * A fixed appointment is always preselected as the context, but its outstanding amount is
     * prefilled only when the appointment is COMPLETED; otherwise the amount starts empty.
     * occurredAt is the clock's current instant at millisecond precision.
     */
    private fun initialDraft(content: ClientAccountingProjection): PaymentEditorDraft {
        val fixedContext = content.fixedAppointmentContext
        val completed = fixedContext
            ?.takeIf { it.appointment.status == AppointmentStatus.COMPLETED }
        return PaymentEditorDraft(
            amountText = completed?.outstandingAmountMinor?.let(MoneyInputText::rubles).orEmpty(),
            occurredAt = Instant.ofEpochMilli(clock.millis()),
            selectedContextId = fixedContext?.appointment?.id?.let(PaymentContextOptionId::Appointment),
        )
    }

    /**
     * A general draft starts with no amount and no context, dated now.
     */
    private fun initialGeneralDraft(): PaymentEditorDraft =
        PaymentEditorDraft(occurredAt = Instant.ofEpochMilli(clock.millis()))

    /**
     * Any exception from the provider publishes LoadFailed with DEVICE_SETTINGS_READ and returns
     * null; retryLoad handles that failure by re-running activation.
     */
    private fun readZoneIdOrFail(clientId: UUID?): ZoneId? {
        return try {
            zoneIdProvider.currentZoneId()
        } catch (e: Exception) {
            mutableState.value = PaymentEditorUiState.LoadFailed(
                clientId = clientId,
                failure = PaymentEditorLoadFailure.DEVICE_SETTINGS_READ,
                fixedAppointmentId = activeFixedAppointmentId,
            )
            null
        }
    }

    /**
     * Identifies this editor's read: handleReadState and showProjection compare emissions against
     * it by equality.
     */
    private fun activePaymentRequest(
        clientId: UUID,
    ): ClientAccountingRequest.PaymentForClient =
        ClientAccountingRequest.PaymentForClient(
            clientId = clientId,
            fixedAppointmentId = activeFixedAppointmentId,
        )

    /**
     * A fixed-appointment route and the plain route of the same client count as different routes.
     */
    private fun matchesActiveRoute(
        clientId: UUID,
        fixedAppointmentId: UUID?,
    ): Boolean =
        activeClientId == clientId && activeFixedAppointmentId == fixedAppointmentId
}

/**
 * Maps the draft's context id to the ledger context one-to-one, with null becoming None.
 */
internal fun PaymentContextOptionId?.toPaymentContext(): ClientLedgerPaymentContext = when (this) {
    null -> ClientLedgerPaymentContext.None
    is PaymentContextOptionId.Appointment ->
        ClientLedgerPaymentContext.Appointment(value)
    is PaymentContextOptionId.ClientPackage ->
        ClientLedgerPaymentContext.ClientPackage(value)
}

/**
 * Decides whether a command can still be sent for the current draft by comparing every field the
 * draft supplies. The entry id is not compared, since reusing it is the point of a match.
 */
internal fun RecordPaymentCommand.matches(
    state: PaymentEditorUiState.Ready,
    amountMinor: Long,
    selectedContext: ClientLedgerPaymentContext,
): Boolean = clientId == state.content?.client?.id &&
    this.amountMinor == amountMinor &&
    occurredAt == state.draft.occurredAt &&
    note == DomainText.optional(state.draft.note) &&
    context == selectedContext &&
    requiresAppointmentEligibility == (state.fixedAppointmentId != null)

/**
 * Both ledger-specific read failures collapse into LEDGER_READ; the other failures map one-to-one.
 */
internal fun ClientAccountingReadFailure.toPaymentLoadFailure(): PaymentEditorLoadFailure =
    when (this) {
        ClientAccountingReadFailure.INVALID_STORED_DATA ->
            PaymentEditorLoadFailure.INVALID_STORED_DATA
        ClientAccountingReadFailure.DATABASE_READ ->
            PaymentEditorLoadFailure.DATABASE_READ
        ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA,
        ClientAccountingReadFailure.LEDGER_DATABASE_READ,
        -> PaymentEditorLoadFailure.LEDGER_READ
        ClientAccountingReadFailure.DEVICE_SETTINGS_READ ->
            PaymentEditorLoadFailure.DEVICE_SETTINGS_READ
    }
