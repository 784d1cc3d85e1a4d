/*
 * Device preferences shown in settings: three feature switches and the theme mode.
 */
package app.velvitix.feature.settings.ui

import app.velvitix.core.preferences.AppThemeMode

data class SettingsPreferences(
    val areClientPackagesEnabled: Boolean,
    val areRegularAppointmentsEnabled: Boolean,
    val areExpensesEnabled: Boolean,
    val themeMode: AppThemeMode,
)
