/*
 * Sets the presenter's locale and clock format once, then ticks its calendar every minute until
 * the coroutine is cancelled.
 */
package app.velvitix.feature.scheduling.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

internal suspend fun CoroutineScope.runCalendarTicking(
    presenter: SchedulingPresenter,
    locale: Locale,
    is24Hour: Boolean,
) {
    presenter.updatePresentationContext(locale = locale, is24Hour = is24Hour)
    while (isActive) {
        // The first tick comes one full minute after start.
        delay(60_000L)
        presenter.tickCalendar()
    }
}
