/*
 * Expense history loading is building, ready with its index, or failed with an
 * ExpenseHistoryFailure.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.domain.expenses.ExpenseHistoryIndex

sealed interface ExpenseHistoryLoad {
    data object Building : ExpenseHistoryLoad

    data class Ready(
        val index: ExpenseHistoryIndex,
    ) : ExpenseHistoryLoad

    data class Failed(
        val failure: ExpenseHistoryFailure,
    ) : ExpenseHistoryLoad
}
