package app.velvitix.app.environment

import app.velvitix.core.preferences.DeviceSettings

/**
 * Load state of the device settings. A failed read is represented explicitly
 * by [Failed].
 */
internal sealed interface DeviceSettingsLoad {
    data object Reading : DeviceSettingsLoad
    data class Ready(val settings: DeviceSettings) : DeviceSettingsLoad
    /**
     * Holds no settings, so a failed read leaves no value to use.
     */
    data object Failed : DeviceSettingsLoad
}
