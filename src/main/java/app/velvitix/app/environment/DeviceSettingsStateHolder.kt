/*
 * Turns the repository's settings loads into a shared StateFlow of DeviceSettingsState. Each retry
 * bumps a counter, and transformLatest cancels the running observeLoads collection and starts a
 * fresh one. runningFold reduces every load against the previous state, so that state survives
 * restarts. By default, upstream stays active for five seconds after the last subscriber leaves,
 * and the cached value then resets to Loading.
 */
package app.velvitix.app.environment

import app.velvitix.core.preferences.DeviceSettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/** Exposes the repository's settings loads as [DeviceSettingsState]; [retry] restarts observation. */
internal class DeviceSettingsStateHolder(
    repository: DeviceSettingsRepository,
    scope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
) {
    /**
     * MutableStateFlow drops equal values, so every retry must store a new number to restart
     * observation.
     */
    private val retryGeneration = MutableStateFlow(0L)

    /**
     * Because the fold spans generations, a retry after Ready(s) emits Refreshing(s) rather than
     * Loading.
     */
    val state: StateFlow<DeviceSettingsState> =
        retryGeneration
            .transformLatest { emitAll(repository.observeLoads()) }
            .runningFold(DeviceSettingsState.Loading as DeviceSettingsState) { previous, load ->
                previous.reduceDeviceSettingsState(load)
            }
            .stateIn(scope, sharingStarted, DeviceSettingsState.Loading)

    fun retry() {
        // incrementExact throws ArithmeticException on Long overflow instead of wrapping back to
        // an earlier value.
        retryGeneration.update { Math.incrementExact(it) }
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
