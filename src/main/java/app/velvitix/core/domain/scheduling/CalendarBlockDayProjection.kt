package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.CalendarBlock
import java.time.Instant
import java.time.ZoneId

/**
 * Projects persisted calendar blocks into the display-local day being rendered.
 *
 * All-day blocks are resolved as calendar dates in the block's own time zone,
 * falling back to the display time zone when that zone cannot be parsed.
 */
object CalendarBlockDayProjection {
    fun overlaps(
        calendarBlock: CalendarBlock,
        day: ScheduleDate,
        displayZoneId: ZoneId,
    ): Boolean =
        if (calendarBlock.isAllDay) {
            allDayOverlaps(calendarBlock, day, displayZoneId)
        } else {
            timedOverlaps(calendarBlock, day, displayZoneId)
        }

    private fun allDayOverlaps(
        calendarBlock: CalendarBlock,
        day: ScheduleDate,
        displayZoneId: ZoneId,
    ): Boolean {
        val storedZone = runCatching { ZoneId.of(calendarBlock.timeZoneIdentifier) }
            .getOrDefault(displayZoneId)

        // Dates are compared in the block's own zone, so an all-day block covers the same calendar
        // dates for every viewer.
        val startDate = ScheduleDate.fromInstantOrNull(calendarBlock.startsAt, storedZone)
            ?: return false
        if (day < startDate) return false

        val dayStart = day.startOfDayOrNull(storedZone) ?: return false
        // endsAt is exclusive: a block ending at the day's start does not cover that day.
        return dayStart < calendarBlock.endsAt
    }

    private fun timedOverlaps(
        calendarBlock: CalendarBlock,
        day: ScheduleDate,
        displayZoneId: ZoneId,
    ): Boolean {
        val dayStart = day.startOfDayOrNull(displayZoneId) ?: return false
        val nextDayStart = day.plusDaysOrNull(1)
            ?.startOfDayOrNull(displayZoneId) ?: return false
        // Half-open overlap: a block ending exactly at midnight does not appear on the following
        // day.
        return calendarBlock.startsAt < nextDayStart && calendarBlock.endsAt > dayStart
    }
}
