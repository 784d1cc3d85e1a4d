/*
 * Plain holder pairing a month's start `LocalDate` with a list of `ScheduleDate` values.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.LocalDate

internal class CalendarMonthGridDates(
    val monthStart: LocalDate,
    val dates: List<ScheduleDate>,
)
