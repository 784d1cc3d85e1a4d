package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.MutableState

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Writes the time from [nowProvider] into [now], then waits [tickMillis] milliseconds,
 * and repeats until cancelled.
 */
internal suspend fun tickOverdueBannerNow(
    nowProvider: () -> Instant,
    tickMillis: Long,
    now: MutableState<Instant>,
) {
    // Ends only when the coroutine is cancelled, which happens at delay.
    while (true) {
        // The write happens before the first delay, so the value is fresh right away.
        now.value = nowProvider()
        delay(tickMillis)
    }
}
