/*
 * Exposes the expense history read as observable state, along with a way to retry it.
 */
package app.velvitix.feature.expenses.ui

import kotlinx.coroutines.flow.StateFlow

interface ExpenseHistoryReadPresenter {
    val expenseHistoryReadState: StateFlow<ExpenseHistoryReadState>

    fun retryExpenseHistoryRead()
}
