/*
 * Models the payment editor screen as a sealed set of states: inactive, loading, load failed and
 * ready. Ready combines the loaded accounting projection, the user's draft and the current
 * operation to decide whether input is accepted and whether saving is allowed. A fixed appointment
 * named by the request must match the loaded context and the draft's selection before any input is
 * accepted.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.domain.FixedAppointmentPaymentContext
import app.velvitix.feature.accounting.domain.PaymentContextOption
import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import java.time.ZoneId
import java.util.UUID

sealed interface PaymentEditorUiState {
    data object Inactive : PaymentEditorUiState

    data class Loading(
        val clientId: UUID?,
        val fixedAppointmentId: UUID? = null,
    ) : PaymentEditorUiState

    data class LoadFailed(
        val clientId: UUID?,
        val failure: PaymentEditorLoadFailure,
        val fixedAppointmentId: UUID? = null,
    ) : PaymentEditorUiState

    data class Ready(
        val content: ClientAccountingProjection?,
        val draft: PaymentEditorDraft,
        val zoneId: ZoneId,
        val isReadFresh: Boolean,
        val isGeneral: Boolean = false,
        val operation: PaymentEditorOperation = PaymentEditorOperation.Idle,
        val validation: PaymentEditorValidation? = null,
        val overlay: PaymentEditorOverlay = PaymentEditorOverlay.None,
    ) : PaymentEditorUiState {
        /**
         * With a fixed appointment id, the loaded context must be that appointment, be payment
         * eligible and be the selected option. For example, if the request names A but the context
         * is for B, this is false. Without an id, any loaded fixed context makes it false.
         */
        private val hasValidFixedContext: Boolean
            get() {
                val context = fixedAppointmentContext
                val expectedId = fixedAppointmentId
                return if (expectedId != null) {
                    context?.appointment?.id == expectedId &&
                        context.isPaymentEligible &&
                        draft.selectedContextId ==
                        PaymentContextOptionId.Appointment(expectedId)
                } else {
                    context == null
                }
            }

        val fixedAppointmentContext: FixedAppointmentPaymentContext?
            get() = content?.fixedAppointmentContext

        val fixedAppointmentId: UUID?
            get() = (content?.request as? ClientAccountingRequest.PaymentForClient)
                ?.fixedAppointmentId

        val selectedContext: PaymentContextOption?
            get() = content?.paymentContextOptions
                ?.firstOrNull { it.id == draft.selectedContextId }

        /**
         * Every non-Success parse result, such as an empty, zero or malformed amount, gives null.
         */
        val parsedAmountMinor: Long?
            get() = (
                MoneyInputParser.parseRublesMinorResult(
                    draft.amountText,
                    MoneyInputPolicy.POSITIVE,
                ) as? MoneyInputParseResult.Success
                )?.amountMinor

        /**
         * A null content or client counts as not archived here, so only the other checks can block
         * input.
         */
        val acceptsInput: Boolean
            get() = operation == PaymentEditorOperation.Idle &&
                isReadFresh &&
                content?.client?.isArchived != true &&
                hasValidFixedContext

        /**
         * Only checks that the trimmed amount is non-empty, not that it parses, so whitespace-only
         * text disables saving.
         */
        val canSave: Boolean
            get() = acceptsInput &&
                content != null &&
                DomainText.trimWhitespaceAndNewlines(draft.amountText).isNotEmpty()

        /**
         * Non-null only while the operation is Saved.
         */
        val savedEntryId: UUID?
            get() = (operation as? PaymentEditorOperation.Saved)?.entryId
    }
}
