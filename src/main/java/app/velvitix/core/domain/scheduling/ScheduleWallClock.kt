/*
 * Converts between instants and wall-clock positions (a date plus a minute of the day) in a given
 * zone. Each method returns null where java.time or integer arithmetic throws, instead of passing
 * the exception on. shiftedByDaysOrNull chains the other helpers: it reads the instant's date and
 * minute, moves the date, then rebuilds an instant at the same minute on the new date.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

internal object ScheduleWallClock {
    private const val MINUTES_PER_HOUR = 60

    fun minuteOfDayOrNull(value: Instant, zoneId: ZoneId): Int? {
        return try {
            val time = value.atZone(zoneId).toLocalTime()
            // Seconds and nanoseconds are dropped, so 09:30:45 gives 9 * 60 + 30 = 570.
            time.hour * MINUTES_PER_HOUR + time.minute
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }

    fun instantOrNull(
        minuteOfDay: Int,
        date: ScheduleDate,
        zoneId: ZoneId,
    ): Instant? {
        // The minute is first resolved as the start of a one-minute LocalTimeRange interval. Only
        // when that path yields null does the plain LocalDateTime conversion below run.
        LocalTimeRange.createOrNull(minuteOfDay, minuteOfDay + 1)
            ?.toInstantIntervalOrNull(date, zoneId)
            ?.let { return it.start }

        return try {
            // Minute 570 becomes 09:30. A minute outside 0..1439 makes LocalTime.of throw
            // DateTimeException, which yields null.
            LocalDate.of(date.year, date.month, date.day)
                .atTime(LocalTime.of(minuteOfDay / MINUTES_PER_HOUR, minuteOfDay % MINUTES_PER_HOUR))
                .atZone(zoneId)
                .toInstant()
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }

    fun shiftedByDaysOrNull(
        value: Instant,
        dayDelta: Int,
        zoneId: ZoneId,
    ): Instant? {
        val date = ScheduleDate.fromInstantOrNull(value, zoneId) ?: return null
        val minuteOfDay = minuteOfDayOrNull(value, zoneId) ?: return null
        val targetDate = date.plusDaysOrNull(dayDelta) ?: return null
        // The minute of day is kept, not the elapsed duration, so a daylight-saving change can
        // make one day's shift differ from 24 hours.
        return instantOrNull(minuteOfDay, targetDate, zoneId)
    }

    fun dayDeltaOrNull(
        from: Instant,
        to: Instant,
        zoneId: ZoneId,
    ): Int? {
        val fromDate = ScheduleDate.fromInstantOrNull(from, zoneId) ?: return null
        val toDate = ScheduleDate.fromInstantOrNull(to, zoneId) ?: return null
        return try {
            // Counts calendar days between the two local dates, so 23:50 to 00:10 the next day
            // gives 1. If the count does not fit in an Int, toIntExact throws and the result is
            // null.
            Math.toIntExact(
                ChronoUnit.DAYS.between(
                    LocalDate.of(fromDate.year, fromDate.month, fromDate.day),
                    LocalDate.of(toDate.year, toDate.month, toDate.day),
                ),
            )
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }
}
