/*
 * Captures a saved detail action for one route expense; replacementExpenseId and draft default to
 * null.
 */
package app.velvitix.feature.expenses.ui

import java.util.UUID

data class ExpenseDetailSavedSnapshot(
    val routeExpenseId: UUID,
    val action: ExpenseDetailSavedAction,
    val targetExpenseId: UUID,
    val replacementExpenseId: UUID? = null,
    val draft: ExpenseCorrectionDraft? = null,
    val hasAttemptedWrite: Boolean,
)
