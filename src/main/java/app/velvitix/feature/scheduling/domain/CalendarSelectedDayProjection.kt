package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.scheduling.DayAvailability

/**
 * Проекция выбранного дня.
 */
data class CalendarSelectedDayProjection(
    /** Проекция выбранного дня в календаре. */
    val day: CalendarDayProjection,
    /** Режим переопределения выбранного дня. */
    val overrideMode: CalendarSelectedDayOverrideMode,
    /** Элементы повестки выбранного дня. */
    val agenda: List<CalendarAgendaItemProjection>,
) {
    /** Доступность выбранного дня. */
    val availability: DayAvailability?
        get() = day.availability
}
