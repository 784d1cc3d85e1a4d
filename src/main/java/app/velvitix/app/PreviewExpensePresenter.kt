/*
 * Implements ExpensePresenter with fixed state. The create and detail flows both start Inactive,
 * and no method changes them, because every command is a no-op that returns Unit. Each flow is
 * built as a MutableStateFlow but exposed only through the read-only StateFlow type, and no
 * reference to the mutable form is kept. Collectors therefore see one value for the object's whole
 * lifetime. The two Boolean methods return constants instead of checking any state, so a caller
 * that branches on them always takes the same path.
 */
package app.velvitix.app

import app.velvitix.feature.expenses.ui.ExpenseCreateUiState
import app.velvitix.feature.expenses.ui.ExpenseDetailUiState
import app.velvitix.feature.expenses.ui.ExpensePresenter
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewExpensePresenter : ExpensePresenter {
    /**
     * Stays ExpenseCreateUiState.Inactive, because activateExpenseCreate does nothing to move it
     * to another state.
     */
    override val expenseCreateState: StateFlow<ExpenseCreateUiState> =
        MutableStateFlow(ExpenseCreateUiState.Inactive)
    override val expenseDetailState: StateFlow<ExpenseDetailUiState> =
        MutableStateFlow(ExpenseDetailUiState.Inactive)

    override fun activateExpenseCreate() = Unit
    override fun retryExpenseCreateLoad() = Unit
    override fun updateExpenseCreateTitle(value: String) = Unit
    override fun updateExpenseCreateAmount(value: String) = Unit
    override fun updateExpenseCreateNote(value: String) = Unit
    override fun openExpenseCreateDatePicker() = Unit
    override fun dismissExpenseCreatePicker() = Unit
    override fun selectExpenseCreateDate(value: LocalDate) = Unit
    override fun selectExpenseCreateTime(value: LocalTime) = Unit
    override fun saveExpenseCreate() = Unit
    override fun retryExpenseCreateRefresh() = Unit
    /**
     * Returns true on every call, while consumeExpenseCreateSave below returns false for any id.
     */
    override fun requestExpenseCreateDismiss(): Boolean = true
    override fun consumeExpenseCreateSave(expenseId: UUID): Boolean = false

    override fun activateExpenseDetail(routeExpenseId: UUID) = Unit
    override fun retryExpenseDetailLoad() = Unit
    /**
     * Returns true whatever routeExpenseId is passed, even one that was never activated.
     */
    override fun requestExpenseDetailDismiss(routeExpenseId: UUID): Boolean = true
    override fun dismissExpenseDetailOverlay() = Unit
    override fun openExpenseCorrection() = Unit
    override fun updateExpenseCorrectionTitle(value: String) = Unit
    override fun updateExpenseCorrectionAmount(value: String) = Unit
    override fun updateExpenseCorrectionNote(value: String) = Unit
    override fun openExpenseCorrectionDatePicker() = Unit
    override fun selectExpenseCorrectionDate(value: LocalDate) = Unit
    override fun selectExpenseCorrectionTime(value: LocalTime) = Unit
    override fun saveExpenseCorrection() = Unit
    override fun openExpenseCancellationConfirmation() = Unit
    override fun confirmExpenseCancellation() = Unit
    override fun retryExpenseDetailRefresh() = Unit
}
