/*
 * Refreshes the presenter's presentation context once with the locale and clock format, then calls
 * tickToday every minute while the scope stays active.
 */
package app.velvitix.feature.today.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import java.util.Locale

internal class TodayLifecycleEffectLoop(
    private val presenter: TodayPresenter,
    private val locale: Locale?,
    private val is24Hour: Boolean,
) {
    suspend fun run(scope: CoroutineScope) {
        presenter.refreshTodayPresentationContext(
            locale!!,
            is24Hour,
        )
        while (scope.isActive) {
            // 60_000 ms is one minute, and a cancelled scope also ends the delay.
            delay(60_000L)
            presenter.tickToday()
        }
    }
}
