package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Never returns normally; it ends only when its coroutine is cancelled during delay.
 */
internal suspend fun tickLatest(
    tickIntervalMillis: Long,
    latestTick: State<() -> Unit>,
) {
    // Always calls the most recent tick callback after each interval.
    while (true) {
        delay(tickIntervalMillis)
        latestTick.value.invoke()
    }
}
