/*
 * Exposes device settings as observable state, together with a way to retry reading them.
 */
package app.velvitix.app.environment

import kotlinx.coroutines.flow.StateFlow

interface DeviceSettingsPresenter {
    val deviceSettingsState: StateFlow<DeviceSettingsState>

    /**
     * Re-reads the device settings.
     */
    fun retryDeviceSettings()
}
