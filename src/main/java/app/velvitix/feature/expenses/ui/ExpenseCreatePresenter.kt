/*
 * Contract for the expense-create screen: it observes one state flow and calls commands to edit
 * fields, pick date and time, save, retry, and end the session.
 */
package app.velvitix.feature.expenses.ui

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

interface ExpenseCreatePresenter {
    val expenseCreateState: StateFlow<ExpenseCreateUiState>

    /**
     * Defaults report an unblocked route and no owned session for implementers that do not
     * override them.
     */
    fun isExpenseCreateRouteDismissBlocked(): Boolean = false

    fun ownsExpenseCreateSession(): Boolean = false

    fun activateExpenseCreate()

    fun updateExpenseCreateTitle(value: String)

    fun updateExpenseCreateAmount(value: String)

    fun updateExpenseCreateNote(value: String)

    fun openExpenseCreateDatePicker()

    fun selectExpenseCreateDate(value: LocalDate)

    fun selectExpenseCreateTime(value: LocalTime)

    fun dismissExpenseCreatePicker()

    fun saveExpenseCreate()

    fun retryExpenseCreateLoad()

    fun retryExpenseCreateRefresh()

    fun consumeExpenseCreateSave(expenseId: UUID): Boolean

    fun requestExpenseCreateDismiss(): Boolean
}
