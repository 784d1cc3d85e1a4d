package app.velvitix.app.environment

import app.velvitix.core.preferences.DeviceSettings

/**
 * Explicit UI state for the device-local settings read model.
 *
 * [settingsActionsEnabled] is true only in [Ready]. [Refreshing] and [Failed] keep the last
 * read value, if any, as a read-only fallback.
 */
sealed interface DeviceSettingsState {
    /**
     * Null only in Loading and in Failed before any successful read. Ready and Refreshing always
     * carry settings.
     */
    val settingsOrNull: DeviceSettings?
    val settingsActionsEnabled: Boolean get() = this is Ready

    data object Loading : DeviceSettingsState {
        override val settingsOrNull: DeviceSettings? = null
    }

    data class Ready(val settings: DeviceSettings) : DeviceSettingsState {
        override val settingsOrNull: DeviceSettings = settings
    }

    /**
     * previous is non-null, so a read with nothing cached becomes Loading instead.
     */
    data class Refreshing(val previous: DeviceSettings) : DeviceSettingsState {
        override val settingsOrNull: DeviceSettings = previous
    }

    data class Failed(val previous: DeviceSettings?) : DeviceSettingsState {
        override val settingsOrNull: DeviceSettings? = previous
    }
}
