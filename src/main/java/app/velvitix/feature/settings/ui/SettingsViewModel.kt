/*
 * Adapts SettingsStateHolder to the Android ViewModel lifecycle and to the SettingsPresenter
 * interface. The constructor passes its dependencies to a single holder that runs in
 * viewModelScope, so the holder's coroutines are cancelled when the ViewModel is cleared. Each
 * presenter method forwards straight to the holder with no extra logic, and settingsState is the
 * holder's own StateFlow. The companion factory captures the same dependencies and builds the
 * ViewModel whenever a ViewModelProvider asks for one.
 */
package app.velvitix.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.core.preferences.AppThemeMode
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadPresenter
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewPresenter
import app.velvitix.feature.settings.data.RegularAppointmentTailCountSource

import java.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel(
    deviceSettingsPresenter: DeviceSettingsPresenter,
    packagesPresenter: AccountingPackagesOverviewPresenter,
    expenseHistoryPresenter: ExpenseHistoryReadPresenter,
    repository: DeviceSettingsRepository,
    regularAppointmentTailCountSource: RegularAppointmentTailCountSource,
    clock: Clock,
    appointmentChanges: Flow<Unit>,
) : ViewModel(), SettingsPresenter {
    /**
     * Created once per ViewModel instance. All state and all work live in the holder, and its
     * coroutine scope ends when the ViewModel is cleared.
     */
    private val holder =
        SettingsStateHolder(
            deviceSettingsPresenter = deviceSettingsPresenter,
            packagesPresenter = packagesPresenter,
            expenseHistoryPresenter = expenseHistoryPresenter,
            repository = repository,
            coroutineScope = viewModelScope,
            regularAppointmentTailCountSource = regularAppointmentTailCountSource,
            clock = clock,
            appointmentChanges = appointmentChanges,
        )

    /**
     * Exposes the holder's flow instance itself, so collectors see each update the holder emits.
     */
    override val settingsState: StateFlow<SettingsUiState> = holder.settingsState

    /**
     * The holder decides whether the request is allowed, for example by checking
     * canChangeClientPackages or by asking for a disable confirmation.
     */
    override fun requestClientPackagesEnabled(enabled: Boolean) {
        holder.requestClientPackagesEnabled(enabled)
    }

    override fun requestRegularAppointmentsEnabled(enabled: Boolean) {
        holder.requestRegularAppointmentsEnabled(enabled)
    }

    override fun requestExpensesEnabled(enabled: Boolean) {
        holder.requestExpensesEnabled(enabled)
    }

    override fun requestThemeMode(mode: AppThemeMode) {
        holder.requestThemeMode(mode)
    }

    /**
     * Acts on whatever disableConfirmation the holder last put into the state.
     */
    override fun confirmDisableFeature() {
        holder.confirmDisableFeature()
    }

    override fun dismissDisableConfirmation() {
        holder.dismissDisableConfirmation()
    }

    override fun dismissWriteFailure() {
        holder.dismissWriteFailure()
    }

    override fun retryFailedReads() {
        holder.retryFailedReads()
    }

    companion object {
        /**
         * Each create call builds a new ViewModel that shares the captured dependencies, including
         * the same appointmentChanges flow.
         */
        fun factory(
            deviceSettingsPresenter: DeviceSettingsPresenter,
            packagesPresenter: AccountingPackagesOverviewPresenter,
            expenseHistoryPresenter: ExpenseHistoryReadPresenter,
            repository: DeviceSettingsRepository,
            regularAppointmentTailCountSource: RegularAppointmentTailCountSource,
            clock: Clock,
            appointmentChanges: Flow<Unit>,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // isAssignableFrom lets a request for SettingsViewModel, or for any supertype
                    // of it, pass. Any other class throws IllegalArgumentException naming that
                    // class.
                    require(modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    // The cast is unchecked because T is erased at runtime. The require above
                    // makes sure the new instance fits the requested class.
                    @Suppress("UNCHECKED_CAST")
                    return SettingsViewModel(
                        deviceSettingsPresenter = deviceSettingsPresenter,
                        packagesPresenter = packagesPresenter,
                        expenseHistoryPresenter = expenseHistoryPresenter,
                        repository = repository,
                        regularAppointmentTailCountSource = regularAppointmentTailCountSource,
                        clock = clock,
                        appointmentChanges = appointmentChanges,
                    ) as T
                }
            }
    }
}
