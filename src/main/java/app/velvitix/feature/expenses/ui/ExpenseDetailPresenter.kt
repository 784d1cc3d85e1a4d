/*
 * Contract between the expense detail screen and its state holder: the UI observes
 * expenseDetailState and forwards each user action through one call, including correction-field
 * edits and saving.
 */
package app.velvitix.feature.expenses.ui

import kotlinx.coroutines.flow.StateFlow
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

interface ExpenseDetailPresenter {
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest state at once.
     */
    val expenseDetailState: StateFlow<ExpenseDetailUiState>

    fun activateExpenseDetail(routeExpenseId: UUID)

    fun retryExpenseDetailLoad()

    fun retryExpenseDetailRefresh()

    fun dismissExpenseDetailOverlay()

    fun openExpenseCorrection()

    fun openExpenseCorrectionDatePicker()

    fun updateExpenseCorrectionTitle(value: String)

    fun updateExpenseCorrectionAmount(value: String)

    fun selectExpenseCorrectionDate(value: LocalDate)

    fun selectExpenseCorrectionTime(value: LocalTime)

    fun updateExpenseCorrectionNote(value: String)

    fun saveExpenseCorrection()

    fun openExpenseCancellationConfirmation()

    fun confirmExpenseCancellation()

    fun requestExpenseDetailDismiss(routeExpenseId: UUID): Boolean
}
