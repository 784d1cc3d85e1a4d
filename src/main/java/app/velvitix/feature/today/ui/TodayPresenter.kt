/*
 * Exposes today's UI state as a StateFlow, with calls to refresh locale and clock format, tick,
 * and retry each load.
 */
package app.velvitix.feature.today.ui

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

interface TodayPresenter {
    val todayState: StateFlow<TodayUiState>

    fun refreshTodayPresentationContext(locale: Locale, is24Hour: Boolean)
    fun tickToday()
    fun retryTodayAppointments()
    fun retryTodaySharedReads()
    fun retryTodayScheduling()
}
