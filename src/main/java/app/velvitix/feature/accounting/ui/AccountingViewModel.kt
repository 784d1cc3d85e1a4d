/*
 * Builds four state holders and exposes them through three presenter interfaces, mostly by
 * forwarding each UI call to one holder. The dashboard and operations holders share
 * dashboardSharedReadPresenter. The payment and ledger-entry holders both observe
 * readPresenter.clientAccountingReadState and share the retry coordinator and the ledger mutator.
 * The payment and ledger-entry entry points also bracket holder calls with activate and deactivate
 * calls on readPresenter. Each ClientAccountingRequest activated here is deactivated with an equal
 * request only when the holder reports a successful dismiss or consumed save. All three
 * saved-state adapters wrap the one SavedStateHandle made in the factory.
 */
package app.velvitix.feature.accounting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.core.common.logging.AndroidWarningLogger
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.accounting.data.AccountingDashboardReadSource
import app.velvitix.feature.accounting.data.AccountingOperationsContextReadSource
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextReadSource
import app.velvitix.feature.accounting.data.ClientLedgerMutator
import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.domain.PaymentContextOptionId

import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

class AccountingViewModel(
    dashboardQueries: AccountingDashboardReadSource,
    recentOperationContextSource: AccountingRecentOperationContextReadSource,
    operationsContextSource: AccountingOperationsContextReadSource,
    dashboardSharedReadPresenter: AccountingDashboardSharedReadPresenter,
    private val readPresenter: ClientAccountingReadPresenter,
    retryCoordinator: ClientAccountingReadRetryCoordinator,
    ledgerMutator: ClientLedgerMutator,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
    initialLocale: Locale,
    dashboardSavedState: AccountingDashboardSavedState,
    paymentSavedState: PaymentEditorSavedState,
    ledgerEntrySavedState: LedgerEntryDetailSavedState,
) : ViewModel(),
    ClientAccountingPresenter,
    AccountingDashboardPresenter,
    AccountingOperationsPresenter {
    // Client whose accounting read is currently held active by the general payment editor.
    private var generalPaymentClientId: UUID? = null

    /**
     * Runs its work in viewModelScope, so its coroutines are cancelled when the ViewModel is
     * cleared; warnings go to AndroidWarningLogger.
     */
    private val dashboardHolder = AccountingDashboardStateHolder(
        queries = dashboardQueries,
        recentContextSource = recentOperationContextSource,
        sharedReadPresenter = dashboardSharedReadPresenter,
        logger = AndroidWarningLogger,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        computationDispatcher = computationDispatcher,
        initialLocale = initialLocale,
        savedState = dashboardSavedState,
    )
    /**
     * Uses the same shared read presenter as the dashboard holder, but has no clock, zone or saved
     * state of its own.
     */
    private val operationsHolder = AccountingOperationsStateHolder(
        contextSource = operationsContextSource,
        sharedReadPresenter = dashboardSharedReadPresenter,
        logger = AndroidWarningLogger,
        coroutineScope = viewModelScope,
        computationDispatcher = computationDispatcher,
    )
    /**
     * Reads the same client accounting state flow as the ledger-entry holder, and retries through
     * a bound reference to the read presenter's retry method.
     */
    private val paymentHolder = PaymentEditorStateHolder(
        readState = readPresenter.clientAccountingReadState,
        retryRead = readPresenter::retryClientAccounting,
        retryCoordinator = retryCoordinator,
        mutations = ledgerMutator,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        savedState = paymentSavedState,
    )
    /**
     * Unlike the payment holder, it takes no clock, only the zone provider.
     */
    private val ledgerEntryHolder = LedgerEntryDetailStateHolder(
        readState = readPresenter.clientAccountingReadState,
        retryRead = readPresenter::retryClientAccounting,
        retryCoordinator = retryCoordinator,
        mutations = ledgerMutator,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        savedState = ledgerEntrySavedState,
    )

    /**
     * Each exposed flow is the holder's own StateFlow instance, so collectors see holder updates
     * directly.
     */
    override val paymentEditorState: StateFlow<PaymentEditorUiState> = paymentHolder.state
    override val ledgerEntryDetailState: StateFlow<LedgerEntryDetailUiState> = ledgerEntryHolder.state
    override val accountingDashboardState: StateFlow<AccountingDashboardUiState> = dashboardHolder.state
    override val accountingDashboardOverlayState: StateFlow<AccountingDashboardOverlay> = dashboardHolder.overlayState
    override val accountingDashboardTodayState: StateFlow<LocalDate> = dashboardHolder.todayState
    override val accountingOperationsState: StateFlow<AccountingOperationsUiState> = operationsHolder.state

    override fun selectAccountingPeriod(period: AccountingPeriod) {
        dashboardHolder.selectPeriod(period)
    }

    override fun selectAccountingDate(date: LocalDate) {
        dashboardHolder.selectAnchorDate(date)
    }

    override fun openAccountingPeriodPicker() {
        dashboardHolder.openPeriodPicker()
    }

    override fun dismissAccountingPeriodPicker() {
        dashboardHolder.dismissOverlay()
    }

    override fun showPreviousAccountingPeriod() {
        // Negative step moves the anchored period one unit back; the holder decides what a unit is
        // for the selected AccountingPeriod.
        dashboardHolder.movePeriodBy(-1)
    }

    override fun showNextAccountingPeriod() {
        dashboardHolder.movePeriodBy(1)
    }

    override fun refreshAccountingPresentationContext(locale: Locale) {
        dashboardHolder.refreshPresentationContext(locale)
    }

    override fun refreshAccountingToday() {
        dashboardHolder.refreshToday()
    }

    override fun retryAccountingDashboard() {
        dashboardHolder.retry()
    }

    override fun retryAccountingOperations() {
        operationsHolder.retry()
    }

    override fun activatePaymentEditor(clientId: UUID) {
        activatePaymentEditor(clientId = clientId, fixedAppointmentId = null)
    }

    override fun activateGeneralPaymentEditor() {
        // The holder picks the client; a null result means no client, so no read is activated and
        // the tracked id becomes null.
        val selectedClientId = paymentHolder.activateGeneral()
        generalPaymentClientId = selectedClientId
        if (selectedClientId != null) {
            readPresenter.activateClientAccounting(
                ClientAccountingRequest.PaymentForClient(selectedClientId),
            )
        }
    }

    override fun activatePaymentEditor(clientId: UUID, fixedAppointmentId: UUID?) {
        // The read request is activated before the holder is told to activate;
        // requestPaymentDismiss and consumePaymentSave deactivate a request built from the same
        // clientId and fixedAppointmentId.
        readPresenter.activateClientAccounting(
            ClientAccountingRequest.PaymentForClient(
                clientId = clientId,
                fixedAppointmentId = fixedAppointmentId,
            ),
        )
        paymentHolder.activate(
            clientId = clientId,
            fixedAppointmentId = fixedAppointmentId,
        )
    }

    override fun retryPaymentEditorLoad() {
        paymentHolder.retryLoad()
    }

    override fun selectPaymentClient(clientId: UUID): Boolean {
        // A null selection from the holder means the change was refused, and then no read is
        // touched.
        val paymentSelection = paymentHolder.selectClient(clientId) ?: return false
        // Re-selecting the current client returns true without deactivating and reactivating the
        // same request.
        if (paymentSelection.previousClientId == paymentSelection.clientId) return true
        // The previous client's read is released before the new one is activated. With A selected
        // and B chosen, PaymentForClient(A) is deactivated, PaymentForClient(B) is activated, and
        // the tracked id becomes B.
        paymentSelection.previousClientId?.let {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.PaymentForClient(it),
            )
        }
        readPresenter.activateClientAccounting(
            ClientAccountingRequest.PaymentForClient(paymentSelection.clientId),
        )
        generalPaymentClientId = paymentSelection.clientId
        return true
    }

    override fun updatePaymentAmount(value: String) {
        paymentHolder.updateAmount(value)
    }

    override fun updatePaymentNote(value: String) {
        paymentHolder.updateNote(value)
    }

    override fun openPaymentDatePicker() {
        paymentHolder.openDatePicker()
    }

    override fun selectPaymentDate(value: LocalDate) {
        paymentHolder.selectDate(value)
    }

    override fun selectPaymentTime(value: LocalTime) {
        paymentHolder.selectTime(value)
    }

    override fun openPaymentContextPicker() {
        paymentHolder.openContextPicker()
    }

    override fun selectPaymentContext(value: PaymentContextOptionId?) {
        paymentHolder.selectContext(value)
    }

    override fun dismissPaymentOverlay() {
        paymentHolder.dismissOverlay()
    }

    override fun savePayment() {
        paymentHolder.save()
    }

    override fun retryPaymentRefresh() {
        paymentHolder.retryCommittedRefresh()
    }

    override fun requestPaymentDismiss(clientId: UUID): Boolean =
        requestPaymentDismiss(
            clientId = clientId,
            fixedAppointmentId = null,
        )

    override fun requestGeneralPaymentDismiss(): Boolean {
        // The tracked id is read before the holder call because the field is cleared only
        // afterwards, and the deactivation needs the client that was active.
        val targetClientId = generalPaymentClientId
        val dismissed = paymentHolder.requestGeneralDismiss()
        // A refused dismissal leaves both the read and the tracked id untouched, so a later
        // attempt can still release them.
        if (dismissed && targetClientId != null) {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.PaymentForClient(targetClientId),
            )
        }
        // Cleared on every successful dismissal, even when no client was ever selected.
        if (dismissed) generalPaymentClientId = null
        return dismissed
    }

    override fun requestPaymentDismiss(clientId: UUID, fixedAppointmentId: UUID?): Boolean {
        // Only when the holder accepts the dismissal is the read released; on false the editor
        // stays open and its read stays active.
        val dismissed = paymentHolder.requestDismiss(
            clientId = clientId,
            fixedAppointmentId = fixedAppointmentId,
        )
        if (dismissed) {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.PaymentForClient(
                    clientId = clientId,
                    fixedAppointmentId = fixedAppointmentId,
                ),
            )
        }
        return dismissed
    }

    override fun consumePaymentSave(clientId: UUID, entryId: UUID): Boolean =
        consumePaymentSave(
            clientId = clientId,
            entryId = entryId,
            fixedAppointmentId = null,
        )

    override fun consumeGeneralPaymentSave(entryId: UUID): Boolean {
        // Same capture-then-clear order as requestGeneralPaymentDismiss, keyed on a consumed save
        // instead of a dismissal.
        val targetClientId = generalPaymentClientId
        val consumed = paymentHolder.consumeGeneralSave(entryId)
        if (consumed && targetClientId != null) {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.PaymentForClient(targetClientId),
            )
        }
        if (consumed) generalPaymentClientId = null
        return consumed
    }

    override fun consumePaymentSave(clientId: UUID, entryId: UUID, fixedAppointmentId: UUID?): Boolean {
        // The holder decides whether this entryId matches a pending save for this client and
        // appointment; only a true result releases the read.
        val consumed = paymentHolder.consumeSave(
            clientId = clientId,
            entryId = entryId,
            fixedAppointmentId = fixedAppointmentId,
        )
        if (consumed) {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.PaymentForClient(
                    clientId = clientId,
                    fixedAppointmentId = fixedAppointmentId,
                ),
            )
        }
        return consumed
    }

    override fun activateLedgerEntryDetail(routeEntryId: UUID) {
        // The ledger entry read is keyed by the route entry id and is released by
        // requestLedgerEntryDismiss with the same id.
        readPresenter.activateClientAccounting(
            ClientAccountingRequest.LedgerEntry(routeEntryId),
        )
        ledgerEntryHolder.activate(routeEntryId)
    }

    override fun retryLedgerEntryLoad() {
        ledgerEntryHolder.retryLoad()
    }

    override fun openLedgerAmountCorrection() {
        ledgerEntryHolder.openAmountCorrection()
    }

    override fun updateLedgerCorrectionAmount(value: String) {
        ledgerEntryHolder.updateCorrectionAmount(value)
    }

    override fun saveLedgerAmountCorrection() {
        ledgerEntryHolder.saveAmountCorrection()
    }

    override fun openLedgerReversalConfirmation() {
        ledgerEntryHolder.openReversalConfirmation()
    }

    override fun confirmLedgerReversal() {
        ledgerEntryHolder.confirmReversal()
    }

    override fun dismissLedgerEntryOverlay() {
        ledgerEntryHolder.dismissOverlay()
    }

    override fun retryLedgerEntryRefresh() {
        ledgerEntryHolder.retryCommittedRefresh()
    }

    override fun requestLedgerEntryDismiss(routeEntryId: UUID): Boolean {
        // If the holder refuses the dismissal, the LedgerEntry read stays active.
        val dismissed = ledgerEntryHolder.requestDismiss(routeEntryId)
        if (dismissed) {
            readPresenter.deactivateClientAccounting(
                ClientAccountingRequest.LedgerEntry(routeEntryId),
            )
        }
        return dismissed
    }

    companion object {
        /**
         * The caller supplies the shared dependencies, and the factory adds the per-ViewModel
         * saved state.
         */
        fun factory(
            dashboardQueries: AccountingDashboardReadSource,
            recentOperationContextSource: AccountingRecentOperationContextReadSource,
            operationsContextSource: AccountingOperationsContextReadSource,
            dashboardSharedReadPresenter: AccountingDashboardSharedReadPresenter,
            readPresenter: ClientAccountingReadPresenter,
            retryCoordinator: ClientAccountingReadRetryCoordinator,
            ledgerMutator: ClientLedgerMutator,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
            initialLocale: Locale,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // One handle per ViewModel instance backs the dashboard, payment and ledger-entry
                // saved state, so all three are restored together.
                val savedStateHandle = createSavedStateHandle()
                AccountingViewModel(
                    dashboardQueries = dashboardQueries,
                    recentOperationContextSource = recentOperationContextSource,
                    operationsContextSource = operationsContextSource,
                    dashboardSharedReadPresenter = dashboardSharedReadPresenter,
                    readPresenter = readPresenter,
                    retryCoordinator = retryCoordinator,
                    ledgerMutator = ledgerMutator,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                    initialLocale = initialLocale,
                    dashboardSavedState = SavedStateHandleAccountingDashboardSavedState(savedStateHandle),
                    paymentSavedState = SavedStateHandlePaymentEditorSavedState(savedStateHandle),
                    ledgerEntrySavedState = SavedStateHandleLedgerEntryDetailSavedState(savedStateHandle),
                )
            }
        }
    }
}
