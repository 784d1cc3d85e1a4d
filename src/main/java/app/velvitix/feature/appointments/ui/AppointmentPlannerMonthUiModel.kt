/*
 * A month calendar grid as rows of optional day cells, plus the selected week's row index.
 */
package app.velvitix.feature.appointments.ui

import java.time.YearMonth

data class AppointmentPlannerMonthUiModel(
    val yearMonth: YearMonth,
    val rows: List<List<AppointmentPlannerDayCellUiModel?>>,
    val selectedWeekIndex: Int,
)
