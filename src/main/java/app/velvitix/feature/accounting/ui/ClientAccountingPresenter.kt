/*
 * Defines the calls a UI uses to drive the payment editor and the ledger-entry detail, along with
 * the two StateFlows it observes. Several members have default bodies: the general-editor
 * activation does nothing, client selection returns false, general dismissal returns true and
 * general save consumption returns false. Each overload taking fixedAppointmentId drops that id
 * and delegates to its shorter form, so an implementer that overrides only the short forms ignores
 * appointments. The Boolean results report whether a selection, dismissal or save consumption took
 * effect.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.PaymentContextOptionId

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

interface ClientAccountingPresenter {
    val paymentEditorState: StateFlow<PaymentEditorUiState>

    val ledgerEntryDetailState: StateFlow<LedgerEntryDetailUiState>

    fun activatePaymentEditor(clientId: UUID)

    fun activateGeneralPaymentEditor() = Unit

    fun activatePaymentEditor(clientId: UUID, fixedAppointmentId: UUID?) =
        activatePaymentEditor(clientId = clientId)

    fun retryPaymentEditorLoad()

    fun selectPaymentClient(clientId: UUID): Boolean = false

    fun updatePaymentAmount(value: String)

    fun updatePaymentNote(value: String)

    fun openPaymentDatePicker()

    fun selectPaymentDate(value: LocalDate)

    fun selectPaymentTime(value: LocalTime)

    fun openPaymentContextPicker()

    fun selectPaymentContext(value: PaymentContextOptionId?)

    fun dismissPaymentOverlay()

    fun savePayment()

    fun retryPaymentRefresh()

    fun requestPaymentDismiss(clientId: UUID): Boolean

    /**
     * The default accepts every dismissal, so an implementer without a general editor never blocks
     * closing it.
     */
    fun requestGeneralPaymentDismiss(): Boolean = true

    fun requestPaymentDismiss(clientId: UUID, fixedAppointmentId: UUID?): Boolean =
        requestPaymentDismiss(clientId)

    fun consumePaymentSave(clientId: UUID, entryId: UUID): Boolean

    fun consumeGeneralPaymentSave(entryId: UUID): Boolean = false

    fun consumePaymentSave(clientId: UUID, entryId: UUID, fixedAppointmentId: UUID?): Boolean =
        consumePaymentSave(clientId = clientId, entryId = entryId)

    fun activateLedgerEntryDetail(routeEntryId: UUID)

    fun retryLedgerEntryLoad()

    fun openLedgerAmountCorrection()

    fun updateLedgerCorrectionAmount(value: String)

    fun saveLedgerAmountCorrection()

    fun openLedgerReversalConfirmation()

    fun confirmLedgerReversal()

    fun dismissLedgerEntryOverlay()

    fun retryLedgerEntryRefresh()

    fun requestLedgerEntryDismiss(routeEntryId: UUID): Boolean
}
