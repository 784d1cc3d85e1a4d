/*
 * Pairs an expense with the kind of mutation outcome recorded for it.
 */
package app.velvitix.feature.expenses.data

import app.velvitix.core.domain.model.Expense

data class ExpenseMutationCommit(
    val expense: Expense,
    val outcome: ExpenseMutationOutcome,
)
