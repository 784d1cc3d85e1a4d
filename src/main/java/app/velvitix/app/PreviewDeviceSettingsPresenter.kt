package app.velvitix.app

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.preferences.DeviceSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewDeviceSettingsPresenter : DeviceSettingsPresenter {
    /**
     * Already Ready with the combined push flag on, so no loading or error state is ever shown,
     * and retry has nothing to redo.
     */
    override val deviceSettingsState: StateFlow<DeviceSettingsState> =
        MutableStateFlow<DeviceSettingsState>(
            DeviceSettingsState.Ready(
                settings = DeviceSettings(
                    arePush24HoursAndOneHourEnabled = true,
                ),
            ),
        )

    override fun retryDeviceSettings() = Unit
}
