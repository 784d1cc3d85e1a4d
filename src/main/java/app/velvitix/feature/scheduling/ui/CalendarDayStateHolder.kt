package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.LocalDate

/**
 * Clamps the day to the target month: 31 Jan 2023 plus 1 gives 28 Feb; invalid or out-of-range
 * dates give null.
 */
internal fun ScheduleDate.plusMonthsClampedOrNull(months: Int): ScheduleDate? {
    return try {
        val monthStart = LocalDate.of(year, month, day)
            .withDayOfMonth(1)
            .plusMonths(months.toLong())
        ScheduleDate.createOrNull(
            year = monthStart.year,
            month = monthStart.monthValue,
            day = minOf(day, monthStart.lengthOfMonth()),
        )
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}
