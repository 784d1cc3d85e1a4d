package app.velvitix.app

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.preferences.DeviceSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewDeviceSettingsPresenter : DeviceSettingsPresenter {
    /**
     * Already Ready with the default settings, so no loading or error state is ever shown, and
     * retry has nothing to redo.
     */
    override val deviceSettingsState: StateFlow<DeviceSettingsState> =
        MutableStateFlow<DeviceSettingsState>(
            DeviceSettingsState.Ready(
                settings = DeviceSettings(),
            ),
        )

    override fun retryDeviceSettings() = Unit
}
