/*
 * Models the expense detail screen as one of four states: inactive, loading for a route id, ready
 * with a loaded history item, or failed to load. Ready derives every permission flag from read
 * freshness, the current operation, the open overlay and whether the current record is voided, so
 * callers read these flags instead of re-checking the same conditions.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import java.time.ZoneId
import java.util.UUID

sealed interface ExpenseDetailUiState {
    data object Inactive : ExpenseDetailUiState
    data class Loading(val routeExpenseId: UUID) : ExpenseDetailUiState
    data class Ready(
        val routeExpenseId: UUID,
        val item: ExpenseHistoryItem,
        val zoneId: ZoneId,
        val isReadFresh: Boolean,
        val operation: ExpenseDetailOperation = ExpenseDetailOperation.IDLE,
        val overlay: ExpenseDetailOverlay = ExpenseDetailOverlay.None,
        val validation: ExpenseDetailValidation? = null,
    ) : ExpenseDetailUiState {
        /**
         * Taken from the item's current record rather than the route, so this id and
         * routeExpenseId need not match.
         */
        val terminalExpenseId: UUID get() = item.current.id
        /**
         * Only SAVING and AWAITING_REFRESH count as busy; every other operation value does not.
         */
        val isBusy: Boolean get() = operation == ExpenseDetailOperation.SAVING || operation == ExpenseDetailOperation.AWAITING_REFRESH
        /**
         * All four conditions must hold, so a stale read, any non-IDLE operation, any open overlay
         * or a voided record turns off both correct and cancel.
         */
        val actionsEnabled: Boolean get() = isReadFresh && operation == ExpenseDetailOperation.IDLE && overlay == ExpenseDetailOverlay.None && !item.current.isVoided
        val canCorrect: Boolean get() = actionsEnabled
        val canCancel: Boolean get() = actionsEnabled
        /**
         * Same gates as actionsEnabled except the overlay must be the correction editor, so
         * opening the editor disables correct and cancel while enabling input.
         */
        val acceptsCorrectionInput: Boolean get() = isReadFresh && operation == ExpenseDetailOperation.IDLE && overlay is ExpenseDetailOverlay.CorrectionEditor && !item.current.isVoided

        // Needs an open editor with a non-blank title and amount text; an unparsable amount still
        // counts as a change, so only a draft identical to the current record is rejected.
        val canSaveCorrection: Boolean
            get() = overlay.let { current ->
                current is ExpenseDetailOverlay.CorrectionEditor &&
                    acceptsCorrectionInput &&
                    DomainText.required(current.draft.title) != null &&
                    DomainText.required(current.draft.amountText) != null &&
                    (
                        DomainText.required(current.draft.title) != item.current.title ||
                            MoneyInputParser.parseRublesMinorResult(current.draft.amountText, MoneyInputPolicy.POSITIVE)
                                .let { (it as? MoneyInputParseResult.Success)?.amountMinor } != item.current.amountMinor ||
                            current.draft.occurredAt != item.current.occurredAt ||
                            DomainText.optional(current.draft.note) != item.current.note
                        )
            }
    }
    data class LoadFailed(
        val routeExpenseId: UUID,
        val failure: ExpenseDetailLoadFailure,
    ) : ExpenseDetailUiState
}
