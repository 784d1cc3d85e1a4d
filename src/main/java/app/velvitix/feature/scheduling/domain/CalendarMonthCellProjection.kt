/*
 * Pairs a grid day with whether it falls in the visible month.
 */
package app.velvitix.feature.scheduling.domain

data class CalendarMonthCellProjection(
    val day: CalendarDayProjection,
    val isInVisibleMonth: Boolean
)
