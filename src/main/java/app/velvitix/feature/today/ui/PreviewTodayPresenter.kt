/*
 * Supplies a fixed TodayPresenter for previews. Its state flow holds one UI state built from a
 * constant instant, the UTC zone, the ru-RU locale and a 24-hour clock. Both the appointment and
 * schedule sources are Loading, and the ledger is Ready. Every retry, refresh and tick call does
 * nothing, so the state never changes.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PreviewTodayPresenter : TodayPresenter {
    /**
     * requireNotNull fails object initialization if containingOrNull returns null for this instant
     * and zone.
     */
    private val previewScope = requireNotNull(
        TodayAppointmentScope.containingOrNull(
            Instant.parse("2026-08-01T09:00:00Z"),
            ZoneOffset.UTC,
        ),
    )

    override val todayState: StateFlow<TodayUiState> = MutableStateFlow(
        TodayUiState(
            scope = previewScope,
            now = Instant.parse("2026-08-01T09:00:00Z"),
            locale = Locale.forLanguageTag("ru-RU"),
            is24Hour = true,
            headline = null,
            appointments = TodaySourceUiState.Loading,
            scheduling = TodaySourceUiState.Loading,
            ledger = TodayDependencyUiState.Ready(Unit, false, false),
        ),
    )

    override fun retryTodayAppointments() = Unit
    override fun retryTodayScheduling() = Unit
    override fun retryTodaySharedReads() = Unit
    override fun refreshTodayPresentationContext(locale: Locale, is24Hour: Boolean) = Unit
    override fun tickToday() = Unit
}
