/*
 * Models a three-month date span around a displayed month and turns it into an instant interval
 * for a time zone. containingOrNull builds the span from any date, and intervalOrNull converts its
 * ends to start-of-day instants, returning null instead of throwing when a date is out of range.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The private constructor, with copy kept equally private, means instances come only from
 * containingOrNull.
 */
@ConsistentCopyVisibility
data class CalendarMonthWindow private constructor(
    val visibleMonthFirstDate: ScheduleDate,
    val startDateInclusive: ScheduleDate,
    val endDateExclusive: ScheduleDate,
    val displayZoneId: ZoneId
) {
    /**
     * Returns null if either boundary has no start of day in the zone, or if start is not strictly
     * before end.
     */
    fun intervalOrNull(zoneId: ZoneId = displayZoneId): InstantInterval? {
        val start = startDateInclusive.startOfDayOrNull(zoneId) ?: return null
        val end = endDateExclusive.startOfDayOrNull(zoneId) ?: return null

        return if (start < end) {
            InstantInterval(start = start, endExclusive = end)
        } else {
            null
        }
    }

    companion object {
        fun containingOrNull(
            date: ScheduleDate,
            displayZoneId: ZoneId
        ): CalendarMonthWindow? = try {
            val visibleMonth = LocalDate.of(date.year, date.month, 1)
            // For any day in May this gives 1 April inclusive to 1 July exclusive, covering April,
            // May and June.
            val startDate = visibleMonth.minusMonths(1)
            val endDate = visibleMonth.plusMonths(2)

            CalendarMonthWindow(
                visibleMonthFirstDate = visibleMonth.toScheduleDateOrNull() ?: return null,
                startDateInclusive = startDate.toScheduleDateOrNull() ?: return null,
                endDateExclusive = endDate.toScheduleDateOrNull() ?: return null,
                displayZoneId = displayZoneId
            )
        } catch (_: DateTimeException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }
}
