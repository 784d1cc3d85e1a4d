/*
 * Satisfies ClientAccountingPresenter with a singleton that keeps no mutable state of its own: the
 * payment editor and ledger entry detail flows start at Inactive, and every command returns Unit
 * without reading its arguments. Because no method writes to either MutableStateFlow, collectors
 * receive one Inactive value and nothing after it, so calls may come in any order. The consume
 * method always returns false and the two request dismiss methods always return true, whatever ids
 * are passed.
 */
package app.velvitix.app

import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import app.velvitix.feature.accounting.ui.ClientAccountingPresenter
import app.velvitix.feature.accounting.ui.LedgerEntryDetailUiState
import app.velvitix.feature.accounting.ui.PaymentEditorUiState
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewClientAccountingPresenter : ClientAccountingPresenter {
    /**
     * Typed as StateFlow, so code holding this reference sees a read-only flow, and nothing inside
     * the object writes to it either.
     */
    override val paymentEditorState: StateFlow<PaymentEditorUiState> =
        MutableStateFlow<PaymentEditorUiState>(PaymentEditorUiState.Inactive)

    override val ledgerEntryDetailState: StateFlow<LedgerEntryDetailUiState> =
        MutableStateFlow<LedgerEntryDetailUiState>(LedgerEntryDetailUiState.Inactive)

    override fun activatePaymentEditor(clientId: UUID) = Unit

    override fun retryPaymentEditorLoad() = Unit

    override fun updatePaymentNote(value: String) = Unit

    override fun updatePaymentAmount(value: String) = Unit

    override fun openPaymentDatePicker() = Unit

    override fun selectPaymentDate(value: LocalDate) = Unit

    override fun selectPaymentTime(value: LocalTime) = Unit

    override fun openPaymentContextPicker() = Unit

    override fun selectPaymentContext(value: PaymentContextOptionId?) = Unit

    override fun retryPaymentRefresh() = Unit

    override fun savePayment() = Unit

    /**
     * False for every clientId and entryId pair, since savePayment records nothing that could be
     * consumed.
     */
    override fun consumePaymentSave(clientId: UUID, entryId: UUID): Boolean = false

    override fun dismissPaymentOverlay() = Unit

    override fun requestPaymentDismiss(clientId: UUID): Boolean = true

    override fun activateLedgerEntryDetail(routeEntryId: UUID) = Unit

    override fun retryLedgerEntryLoad() = Unit

    override fun dismissLedgerEntryOverlay() = Unit

    override fun requestLedgerEntryDismiss(routeEntryId: UUID): Boolean = true

    override fun retryLedgerEntryRefresh() = Unit

    override fun openLedgerReversalConfirmation() = Unit

    override fun confirmLedgerReversal() = Unit

    override fun openLedgerAmountCorrection() = Unit

    override fun updateLedgerCorrectionAmount(value: String) = Unit

    override fun saveLedgerAmountCorrection() = Unit
}
