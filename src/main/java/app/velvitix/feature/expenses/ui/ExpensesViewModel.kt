/*
 * Backs both the expense-create and expense-detail screens with one ViewModel that owns two state
 * holders and forwards every presenter call to one of them. Create calls go to the create holder
 * and detail calls go to the detail holder. Each exposed state flow is the matching holder's flow,
 * read once at construction. Both holders share the same history reader, mutator, zone provider
 * and viewModelScope, so their coroutines are cancelled together when the ViewModel is cleared.
 * The companion factory builds both saved-state adapters over one SavedStateHandle.
 */
package app.velvitix.feature.expenses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.expenses.data.ExpenseMutator

import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

/**
 * Composes the expense create and expense detail presenter capabilities behind one ViewModel factory.
 */
class ExpensesViewModel(
    historyReadPresenter: ExpenseHistoryReadPresenter,
    mutations: ExpenseMutator,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    createSavedState: ExpenseCreateSavedState,
    savedState: ExpenseDetailSavedState,
) : ViewModel(), ExpensePresenter {
    /**
     * Only the create holder receives the clock; the detail holder is built without one.
     */
    private val createHolder = ExpenseCreateStateHolder(
        historyReadPresenter = historyReadPresenter,
        mutations = mutations,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        savedState = createSavedState,
    )
    /**
     * No expense id is given here; the route's id arrives later through activateExpenseDetail and
     * requestExpenseDetailDismiss.
     */
    private val detailHolder = ExpenseDetailStateHolder(
        historyReadPresenter = historyReadPresenter,
        mutations = mutations,
        zoneIdProvider = zoneIdProvider,
        coroutineScope = viewModelScope,
        savedState = savedState,
    )

    /**
     * These properties copy the holders' flow references once at construction, so a holder must
     * not swap its state property for a new flow afterwards.
     */
    override val expenseCreateState: StateFlow<ExpenseCreateUiState> = createHolder.state
    override val expenseDetailState: StateFlow<ExpenseDetailUiState> = detailHolder.state

    /**
     * Each create-screen method below forwards to createHolder unchanged, so the holder alone
     * decides what happens on repeated or out-of-order calls.
     */
    override fun activateExpenseCreate() {
        createHolder.activate()
    }

    override fun ownsExpenseCreateSession(): Boolean = createHolder.ownsSession()

    override fun isExpenseCreateRouteDismissBlocked(): Boolean = createHolder.isRouteDismissBlocked()

    override fun retryExpenseCreateLoad() {
        createHolder.retryLoad()
    }

    override fun updateExpenseCreateTitle(value: String) {
        createHolder.updateTitle(value)
    }

    override fun updateExpenseCreateAmount(value: String) {
        createHolder.updateAmount(value)
    }

    override fun updateExpenseCreateNote(value: String) {
        createHolder.updateNote(value)
    }

    override fun openExpenseCreateDatePicker() {
        createHolder.openDatePicker()
    }

    override fun selectExpenseCreateDate(value: LocalDate) {
        createHolder.selectDate(value)
    }

    override fun selectExpenseCreateTime(value: LocalTime) {
        createHolder.selectTime(value)
    }

    override fun dismissExpenseCreatePicker() {
        createHolder.dismissPicker()
    }

    override fun saveExpenseCreate() {
        createHolder.save()
    }

    override fun retryExpenseCreateRefresh() {
        createHolder.retryCommittedRefresh()
    }

    /**
     * Returns the holder's Boolean unchanged; this class touches no state of its own.
     */
    override fun requestExpenseCreateDismiss(): Boolean = createHolder.requestDismiss()

    /**
     * Forwards the id of the saved expense; the holder alone decides the Boolean result.
     */
    override fun consumeExpenseCreateSave(expenseId: UUID): Boolean =
        createHolder.consumeSave(expenseId)

    /**
     * Each detail-screen method below forwards to detailHolder unchanged; only activate and
     * requestDismiss take the route's expense id.
     */
    override fun activateExpenseDetail(routeExpenseId: UUID) {
        detailHolder.activate(routeExpenseId)
    }

    override fun retryExpenseDetailLoad() {
        detailHolder.retryLoad()
    }

    override fun openExpenseCorrection() {
        detailHolder.openCorrection()
    }

    override fun updateExpenseCorrectionTitle(value: String) {
        detailHolder.updateCorrectionTitle(value)
    }

    override fun updateExpenseCorrectionAmount(value: String) {
        detailHolder.updateCorrectionAmount(value)
    }

    override fun updateExpenseCorrectionNote(value: String) {
        detailHolder.updateCorrectionNote(value)
    }

    override fun openExpenseCorrectionDatePicker() {
        detailHolder.openCorrectionDatePicker()
    }

    override fun selectExpenseCorrectionDate(value: LocalDate) {
        detailHolder.selectCorrectionDate(value)
    }

    override fun selectExpenseCorrectionTime(value: LocalTime) {
        detailHolder.selectCorrectionTime(value)
    }

    override fun saveExpenseCorrection() {
        detailHolder.saveCorrection()
    }

    override fun openExpenseCancellationConfirmation() {
        detailHolder.openCancellationConfirmation()
    }

    override fun confirmExpenseCancellation() {
        detailHolder.confirmCancellation()
    }

    override fun dismissExpenseDetailOverlay() {
        detailHolder.dismissOverlay()
    }

    override fun retryExpenseDetailRefresh() {
        detailHolder.retryCommittedRefresh()
    }

    /**
     * The route id is passed here as well as at activation, and the holder's Boolean is returned
     * unchanged.
     */
    override fun requestExpenseDetailDismiss(routeExpenseId: UUID): Boolean =
        detailHolder.requestDismiss(routeExpenseId)

    /**
     * The factory lambda captures these dependencies and reuses them for every ViewModel it
     * creates; only the SavedStateHandle and its adapters are new per instance.
     */
    companion object {
        /**
         * Returns the ViewModel factory for expense create and detail presenter state.
         */
        fun factory(
            historyReadPresenter: ExpenseHistoryReadPresenter,
            mutations: ExpenseMutator,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // createSavedStateHandle reads the creation extras, so it works only inside this
                // initializer when the ViewModel is built through this factory.
                val handle = createSavedStateHandle()
                // Both adapters wrap the same handle, so their keys must stay distinct; the create
                // adapter keeps everything under one key.
                ExpensesViewModel(
                    historyReadPresenter = historyReadPresenter,
                    mutations = mutations,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    createSavedState = SavedStateHandleExpenseCreateSavedState(handle),
                    savedState = SavedStateHandleExpenseDetailSavedState(handle),
                )
            }
        }
    }
}
