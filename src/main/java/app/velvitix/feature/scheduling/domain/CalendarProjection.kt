/*
 * Bundles the state a calendar view shows: the selected and visible dates, display and schedule
 * zones each with its own today, the week strip, month grids and the selected day.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.ZoneId

data class CalendarProjection(
    val selectedDate: ScheduleDate,
    val visibleMonthFirstDate: ScheduleDate,
    val displayZoneId: ZoneId,
    val scheduleZoneId: ZoneId,
    val displayToday: ScheduleDate,
    val scheduleToday: ScheduleDate,
    val weekDays: List<CalendarDayProjection>,
    val monthGrid: List<CalendarMonthCellProjection>,
    val previousMonthGrid: List<CalendarMonthCellProjection> = emptyList(),
    val nextMonthGrid: List<CalendarMonthCellProjection> = emptyList(),
    val selectedDay: CalendarSelectedDayProjection
) {
    /**
     * Integer division assumes whole weeks, so 42 cells give 6 rows and a partial last week is not
     * counted.
     */
    val monthRowCount: Int
        get() = monthGrid.size / DAYS_PER_WEEK

    private companion object {
        const val DAYS_PER_WEEK = 7
    }
}
