package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId

/**
 * The day is dropped, so every date in a month maps to the same YearMonth.
 */
internal fun ScheduleDate.toYearMonth(): YearMonth = YearMonth.of(year, month)

// Returns null when the result falls outside years 1..9999 or overflows.
internal fun YearMonth.plusMonthsOrNull(months: Long): YearMonth? = try {
    plusMonths(months).takeIf { it.year in 1..9999 }
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Multiplying as Long stops the seconds from overflowing Int before Instant checks its range.
 */
private fun Instant.plusMinutesOrNull(minutes: Int): Instant? = try {
    plusSeconds(minutes * 60L)
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

private fun ScheduleDate.atTimeOrNull(
    time: LocalTime,
    zoneId: ZoneId,
): Instant? = try {
    // Invalid dates such as February 30 give null; atZone resolves local times in a gap or
    // overlap.
    LocalDateTime.of(
        LocalDate.of(year, month, day),
        time,
    ).atZone(zoneId).toInstant()
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

private fun Instant.withDateOrNull(
    date: ScheduleDate,
    zoneId: ZoneId,
): Instant? = try {
    // Seconds and nanos are cleared first, so 10:15:42 on the new date becomes 10:15.
    val time = atZone(zoneId)
        .toLocalTime()
        .withSecond(0)
        .withNano(0)
    LocalDateTime.of(
        LocalDate.of(date.year, date.month, date.day),
        time,
    ).atZone(zoneId).toInstant()
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Infix form of thenComparing: pairs that tie here are ordered by other.
 */
private infix fun <T : Any> Comparator<T?>.then(
    other: Comparator<in T?>,
): Comparator<T?> = thenComparing(other)
