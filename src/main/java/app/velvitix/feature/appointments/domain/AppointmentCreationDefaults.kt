package app.velvitix.feature.appointments.domain

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

/**
 * Creates the default starting time for a newly selected appointment day.
 *
 * The time of day comes from [relativeTo] and is rounded forward to the next quarter hour.
 * Seconds are ignored, so a time whose minute lies on a quarter hour remains unchanged.
 *
 * The latest suggestion is 23:45, so no calendar date is ever advanced by the rounding.
 * If the result cannot be represented, null is returned instead of throwing.
 */
internal object AppointmentCreationDefaults {

    fun startsAtOrNull(day: Instant, relativeTo: Instant, zoneId: ZoneId): Instant? =
        try {
            // The date comes from day and the time of day from relativeTo, both read in zoneId.
            val localDay = day.atZone(zoneId).toLocalDate()
            val current = relativeTo.atZone(zoneId).toLocalTime()
            // This is ceiling division to a multiple of 15. For 09:07, (547 + 14) / 15 * 15 = 555,
            // which is 09:15.
            val minuteOfDay = (current.hour * MINUTES_PER_HOUR + current.minute + ROUNDING_STEP_MINUTES - 1) /
                ROUNDING_STEP_MINUTES * ROUNDING_STEP_MINUTES
            // From 23:46 onward the ceiling reaches 1440. That means hour 24, which atTime
            // rejects, so the value is capped at 23:45.
            val roundedMinuteOfDay = minuteOfDay.coerceAtMost(LATEST_MINUTE_OF_DAY)
            localDay
                .atTime(roundedMinuteOfDay / MINUTES_PER_HOUR, roundedMinuteOfDay % MINUTES_PER_HOUR)
                .atZone(zoneId)
                .toInstant()
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }

    private const val MINUTES_PER_HOUR: Int = 60
    private const val LATEST_MINUTE_OF_DAY: Int = 23 * MINUTES_PER_HOUR + 45
    private const val ROUNDING_STEP_MINUTES: Int = 15
}
