/*
 * Persisted create session: expense id, draft fields and write phase, enough to rebuild the
 * pending command.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.feature.expenses.domain.CreateExpenseCommand

import java.util.UUID

data class ExpenseCreateSavedSnapshot(
    val expenseId: UUID,
    val draft: ExpenseCreateDraft,
    val phase: ExpenseCreateSavedPhase,
) {
    /**
     * The draft phase yields no command; the others rebuild it with the saved id, or give null if
     * the draft no longer gives valid input.
     */
    fun pendingCommandOrNull(): CreateExpenseCommand? =
        when (phase) {
            ExpenseCreateSavedPhase.DRAFT -> null
            ExpenseCreateSavedPhase.RETRYABLE,
            ExpenseCreateSavedPhase.UNKNOWN,
            ExpenseCreateSavedPhase.COMMITTED,
            ->
                draft.toExpenseInputOrNull()?.let { input ->
                    CreateExpenseCommand(expenseId = expenseId, input = input)
                }
        }
}
