/*
 * Names the settings change that SettingsLocalState records as in flight or failed.
 */
package app.velvitix.feature.settings.ui

enum class SettingsMutation {
    CLIENT_PACKAGES,
    REGULAR_APPOINTMENTS,
    EXPENSES,
    THEME,
}
