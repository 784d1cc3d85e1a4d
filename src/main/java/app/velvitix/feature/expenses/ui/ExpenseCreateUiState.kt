/*
 * Screen states of expense creation: inactive, loading, failed load, or a ready form whose derived
 * flags gate input, saving and dismissal. Also converts a draft into input for rebuilding a
 * pending command.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.expenses.domain.ExpenseInput
import java.time.ZoneId
import java.util.UUID

sealed interface ExpenseCreateUiState {
    data object Inactive : ExpenseCreateUiState

    data object Loading : ExpenseCreateUiState

    data class LoadFailed(
        val failure: ExpenseCreateLoadFailure,
    ) : ExpenseCreateUiState

    data class Ready(
        val expenseId: UUID,
        val draft: ExpenseCreateDraft,
        val zoneId: ZoneId,
        val operation: ExpenseCreateOperation = ExpenseCreateOperation.IDLE,
        val picker: ExpenseCreatePicker = ExpenseCreatePicker.NONE,
        val validation: ExpenseCreateValidation? = null,
    ) : ExpenseCreateUiState {
        /**
         * True for the two stages in which a write or its confirming refresh is outstanding.
         */
        val isBusy: Boolean
            get() = operation == ExpenseCreateOperation.SAVING ||
                operation == ExpenseCreateOperation.AWAITING_REFRESH

        /**
         * Also blocks in RECOVERY_FAILED, the stage shown when an UNKNOWN write could not be
         * confirmed.
         */
        val blocksDismiss: Boolean
            get() = isBusy || operation == ExpenseCreateOperation.RECOVERY_FAILED

        /**
         * Only the idle stage accepts edits, picker opens and saves.
         */
        val acceptsInput: Boolean
            get() = operation == ExpenseCreateOperation.IDLE

        /**
         * Checks only that a title and amount text are present; save can still fail with
         * INVALID_AMOUNT.
         */
        val canSave: Boolean
            get() = acceptsInput &&
                DomainText.required(draft.title) != null &&
                DomainText.required(draft.amountText) != null

        val savedExpenseId: UUID?
            get() = (operation as? ExpenseCreateOperation.SAVED)?.expenseId
    }
}

/**
 * Uses the same title and positive-amount rules as save, and returns null if either fails.
 */
internal fun ExpenseCreateDraft.toExpenseInputOrNull(): ExpenseInput? {
    val title = DomainText.required(title) ?: return null
    val amount = (MoneyInputParser.parseRublesMinorResult(
        amountText,
        MoneyInputPolicy.POSITIVE,
    ) as? MoneyInputParseResult.Success)?.amountMinor ?: return null
    return ExpenseInput(
        title = title,
        amountMinor = amount,
        occurredAt = occurredAt,
        note = DomainText.optional(note),
    )
}
