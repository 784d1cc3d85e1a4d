/*
 * Maps the repository's settings flow to load events and folds each event into
 * DeviceSettingsState. Reading comes first, then one Ready per settings value, or Failed if an
 * Exception ends the stream.
 */
@file:JvmName("DeviceSettingsStateHolderKt")

package app.velvitix.app.environment

import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.core.preferences.DeviceSettingsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

internal fun DeviceSettingsRepository.observeLoads(): Flow<DeviceSettingsLoad> =
    settings
        .map<DeviceSettings, DeviceSettingsLoad>(DeviceSettingsLoad::Ready)
        .catch { error ->
            if (error is CancellationException) throw error
            // Errors and other non-Exception throwables propagate, so only Exceptions become
            // Failed.
            if (error !is Exception) throw error
            // After catch, the flow completes, so no further settings arrive until retry restarts
            // it.
            emit(DeviceSettingsLoad.Failed)
        }
        .onStart<DeviceSettingsLoad> { emit(DeviceSettingsLoad.Reading) }

internal fun DeviceSettingsState.reduceDeviceSettingsState(load: DeviceSettingsLoad): DeviceSettingsState =
    when (load) {
        is DeviceSettingsLoad.Ready -> DeviceSettingsState.Ready(load.settings)
        // Ready(s) followed by Reading gives Refreshing(s), while Loading or Failed(null) followed
        // by Reading gives Loading.
        DeviceSettingsLoad.Reading -> settingsOrNull?.let(DeviceSettingsState::Refreshing) ?: DeviceSettingsState.Loading
        // The last known settings, or null, stay available as a read-only fallback.
        DeviceSettingsLoad.Failed -> DeviceSettingsState.Failed(previous = settingsOrNull)
    }
