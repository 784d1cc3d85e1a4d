package app.velvitix.feature.settings.ui

/**
 * Marks both the mutation in flight and the failed write in SettingsLocalState.
 */
internal enum class SettingsMutation {
    CLIENT_PACKAGES,
    REGULAR_APPOINTMENTS,
    EXPENSES,
    THEME,
}
