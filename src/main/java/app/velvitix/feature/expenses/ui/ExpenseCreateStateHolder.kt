package app.velvitix.feature.expenses.ui

import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.model.Expense
import app.velvitix.feature.expenses.data.ExpenseMutationCommit
import app.velvitix.feature.expenses.data.ExpenseMutationOutcome
import app.velvitix.feature.expenses.domain.CreateExpenseCommand

/**
 * Only UNKNOWN and COMMITTED need checking against canonical history. DRAFT and RETRYABLE skip it.
 */
internal val ExpenseCreateSavedPhase.requiresCanonicalRecovery: Boolean
    get() = this == ExpenseCreateSavedPhase.UNKNOWN ||
        this == ExpenseCreateSavedPhase.COMMITTED

/**
 * ABSENT means no item holds the id. EXACT means its current commit matches. CONFLICT means the id
 * matches but the outcome or fields differ.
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

private fun ExpenseMutationCommit.matches(
    command: CreateExpenseCommand,
): Boolean = (outcome == ExpenseMutationOutcome.CREATED ||
    outcome == ExpenseMutationOutcome.ALREADY_COMMITTED) &&
    expense.matches(command)

/**
 * Matches only an unvoided expense that replaces nothing and has every input field equal.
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
