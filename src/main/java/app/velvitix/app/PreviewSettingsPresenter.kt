/*
 * Provides a SettingsPresenter whose only state value enables client packages and regular
 * appointments, disables expenses and follows the SYSTEM theme mode. Every request, confirmation
 * and dismissal is a no-op, so these flags never change and the remaining SettingsUiState fields
 * keep their constructor defaults.
 */
package app.velvitix.app

import app.velvitix.core.preferences.AppThemeMode
import app.velvitix.feature.settings.ui.SettingsPreferences
import app.velvitix.feature.settings.ui.SettingsPresenter
import app.velvitix.feature.settings.ui.SettingsUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewSettingsPresenter : SettingsPresenter {
    override val settingsState: StateFlow<SettingsUiState> =
        MutableStateFlow(
            SettingsUiState(
                preferences = SettingsPreferences(
                    areClientPackagesEnabled = true,
                    areRegularAppointmentsEnabled = true,
                    areExpensesEnabled = false,
                    themeMode = AppThemeMode.SYSTEM,
                ),
            ),
        )

    override fun requestRegularAppointmentsEnabled(enabled: Boolean) = Unit

    override fun requestClientPackagesEnabled(enabled: Boolean) = Unit

    /**
     * Ignores enabled, so areExpensesEnabled stays false even after a request to turn it on.
     */
    override fun requestExpensesEnabled(enabled: Boolean) = Unit

    override fun confirmDisableFeature() = Unit

    override fun dismissDisableConfirmation() = Unit

    override fun dismissWriteFailure() = Unit

    override fun requestThemeMode(mode: AppThemeMode) = Unit

    override fun retryFailedReads() = Unit
}
