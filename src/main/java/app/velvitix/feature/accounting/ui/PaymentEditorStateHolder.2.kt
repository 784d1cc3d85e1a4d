package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.feature.accounting.domain.ClientLedgerPaymentContext
import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import app.velvitix.feature.accounting.domain.RecordPaymentCommand

/**
 * No selection means a payment with no context.
 */
internal fun PaymentContextOptionId?.toPaymentContext(): ClientLedgerPaymentContext = when (this) {
    null -> ClientLedgerPaymentContext.None
    is PaymentContextOptionId.Appointment ->
        ClientLedgerPaymentContext.Appointment(value)
    is PaymentContextOptionId.ClientPackage ->
        ClientLedgerPaymentContext.ClientPackage(value)
}

/**
 * Compares a command with the current state. Any edit to the client, amount, time, trimmed note,
 * context or fixed appointment since the command was built makes this false.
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

internal fun ClientAccountingReadFailure.toPaymentLoadFailure(): PaymentEditorLoadFailure =
    when (this) {
        ClientAccountingReadFailure.INVALID_STORED_DATA ->
            PaymentEditorLoadFailure.INVALID_STORED_DATA
        ClientAccountingReadFailure.DATABASE_READ ->
            PaymentEditorLoadFailure.DATABASE_READ
        // Both ledger failures collapse into one load failure.
        ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA,
        ClientAccountingReadFailure.LEDGER_DATABASE_READ,
        -> PaymentEditorLoadFailure.LEDGER_READ
        ClientAccountingReadFailure.DEVICE_SETTINGS_READ ->
            PaymentEditorLoadFailure.DEVICE_SETTINGS_READ
    }
