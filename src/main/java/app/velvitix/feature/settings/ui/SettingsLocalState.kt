package app.velvitix.feature.settings.ui

/** Transient presentation state of the settings screen. */
internal data class SettingsLocalState(
    val mutationInFlight: SettingsMutation? = null,
    val disableConfirmation: SettingsDisableConfirmation? = null,
    val writeFailure: SettingsMutation? = null,
)
