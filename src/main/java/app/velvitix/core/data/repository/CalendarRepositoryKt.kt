/*
 * Helpers for calendar loading that turn failing java.time conversions into null: a widened
 * instant interval around a month window, zone parsing, instant subtraction and LocalDate to
 * ScheduleDate conversion, plus a ready failure value tagged with the appointment model type.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Days added on each side of the month window.
 */
private const val CALENDAR_BLOCK_PADDING_DAYS: Int = 2

private const val SECONDS_PER_MINUTE: Long = 60L

/**
 * Widens the window by the padding on both ends; for 1 April to 1 July this gives 30 March to 3
 * July. If a shifted date can't be formed, that end stays unpadded.
 */
internal fun CalendarMonthWindow.paddedIntervalOrNull(
    zoneId: ZoneId
): InstantInterval? {
    val expandedStart =
        startDateInclusive.plusDaysOrNull(-CALENDAR_BLOCK_PADDING_DAYS)
            ?: startDateInclusive
    val expandedEnd =
        endDateExclusive.plusDaysOrNull(CALENDAR_BLOCK_PADDING_DAYS)
            ?: endDateExclusive
    val start = expandedStart.startOfDayOrNull(zoneId) ?: return null
    val end = expandedEnd.startOfDayOrNull(zoneId) ?: return null

    return if (start < end) InstantInterval(start = start, endExclusive = end) else null
}

/**
 * Unknown or malformed zone ids both throw DateTimeException here, so either yields null.
 */
internal fun zoneIdOrNull(value: String): ZoneId? = try {
    ZoneId.of(value)
} catch (_: DateTimeException) {
    null
}

internal fun Instant.minusSecondsOrNull(seconds: Long): Instant? = try {
    minusSeconds(seconds)
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}

/**
 * Null when ScheduleDate rejects the year, month and day.
 */
internal fun LocalDate.toScheduleDateOrNull(): ScheduleDate? =
    ScheduleDate.createOrNull(
        year = year,
        month = monthValue,
        day = dayOfMonth
    )

internal fun invalidCalendarWindow(): EntityMappingResult.Failure =
    EntityMappingResult.Failure(
        EntityMappingError.InvalidModel(PersistedModelType.APPOINTMENT)
    )
