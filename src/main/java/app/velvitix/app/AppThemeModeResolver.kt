/*
 * Picks the stored theme mode, or SYSTEM when settings are absent, and turns a mode into a
 * dark-or-light choice.
 */
package app.velvitix.app

import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.preferences.AppThemeMode

fun DeviceSettingsState.themeModeOrSystem(): AppThemeMode =
    settingsOrNull?.themeMode ?: AppThemeMode.SYSTEM

internal fun AppThemeMode.resolveDarkTheme(systemInDarkTheme: Boolean): Boolean =
    when (this) {
        AppThemeMode.SYSTEM -> systemInDarkTheme
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
