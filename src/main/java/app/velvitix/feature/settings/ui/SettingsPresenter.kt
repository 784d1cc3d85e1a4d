/*
 * Contract for the settings screen: the UI reads settingsState and reports user actions, and a
 * disable request may first set a confirmation that confirmDisableFeature or
 * dismissDisableConfirmation then resolves.
 */
package app.velvitix.feature.settings.ui

import app.velvitix.core.preferences.AppThemeMode
import kotlinx.coroutines.flow.StateFlow

interface SettingsPresenter {
    val settingsState: StateFlow<SettingsUiState>

    fun retryFailedReads()

    fun requestClientPackagesEnabled(enabled: Boolean)

    fun requestExpensesEnabled(enabled: Boolean)

    fun requestRegularAppointmentsEnabled(enabled: Boolean)

    fun confirmDisableFeature()

    fun dismissDisableConfirmation()

    fun requestThemeMode(mode: AppThemeMode)

    fun dismissWriteFailure()
}
