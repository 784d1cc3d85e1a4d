package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleWeekday
import java.time.Instant
import java.time.ZoneId

/**
 * Computes the dates and times of appointments belonging to a repeating series.
 *
 * Every calendar day is read against the [ZoneId] handed in.
 */
object AppointmentSeriesSchedule {
    /**
     * The count includes the first occurrence, so startDates never returns more than 100 instants.
     */
    const val MAXIMUM_OCCURRENCE_COUNT = 100

    /** Horizon a series is generated across when no end date is given. */
    const val DEFAULT_HORIZON_WEEKS = 12

    /** Latest horizon a series end date is ever allowed to reach. */
    const val MAXIMUM_HORIZON_WEEKS = 26

    const val MAXIMUM_EXTENSION_COUNT = 99

    private const val DAYS_PER_WEEK = 7

    /**
     * Inclusive generation limit used when no end date is given:
     * [DEFAULT_HORIZON_WEEKS] weeks from the first occurrence.
     */
    fun defaultEndDateOrNull(
        firstStartsAt: Instant,
        zoneId: ZoneId,
    ): ScheduleDate? = endDateOrNull(firstStartsAt, DEFAULT_HORIZON_WEEKS, zoneId)

    /**
     * Latest generation limit a series is ever allowed to reach:
     * [MAXIMUM_HORIZON_WEEKS] weeks from the first occurrence. A requested end
     * date is clamped to this bound.
     */
    fun latestEndDateOrNull(
        firstStartsAt: Instant,
        zoneId: ZoneId,
    ): ScheduleDate? = endDateOrNull(firstStartsAt, MAXIMUM_HORIZON_WEEKS, zoneId)

    /**
     * 12 weeks gives the first date plus 84 days; 26 weeks gives plus 182.
     */
    private fun endDateOrNull(
        firstStartsAt: Instant,
        afterWeeks: Int,
        zoneId: ZoneId,
    ): ScheduleDate? = ScheduleDate.fromInstantOrNull(firstStartsAt, zoneId)?.plusDaysOrNull(afterWeeks * DAYS_PER_WEEK)

    fun startDates(
        firstStartsAt: Instant,
        weekdays: Set<ScheduleWeekday>,
        endDate: ScheduleDate?,
        zoneId: ZoneId,
    ): List<Instant> {
        val firstDate = ScheduleDate.fromInstantOrNull(firstStartsAt, zoneId) ?: return emptyList()
        val maximumEndDate = latestEndDateOrNull(firstStartsAt, zoneId) ?: return emptyList()
        val defaultEndDate = defaultEndDateOrNull(firstStartsAt, zoneId) ?: return emptyList()
        // The first date's weekday is always allowed. An empty weekdays set still yields a weekly
        // series, and isTruncated can rely on at least one allowed day in every week.
        val allowedWeekdays = weekdays + firstDate.weekday
        var date = firstDate
        // A later end date is clamped to the 26-week bound, while an earlier one is kept. The end
        // date is inclusive.
        val resolvedEndDate = (endDate ?: defaultEndDate).coerceAtMost(maximumEndDate)
        val minuteOfDay = ScheduleWallClock.minuteOfDayOrNull(firstStartsAt, zoneId) ?: return emptyList()
        // The first entry is the exact instant passed in, not rebuilt from minuteOfDay.
        val dates = mutableListOf(firstStartsAt)

        while (dates.size < MAXIMUM_OCCURRENCE_COUNT) {
            date = date.plusDaysOrNull(1) ?: break
            if (date > resolvedEndDate) break
            if (!allowedWeekdays.contains(date.weekday)) continue

            // A date whose time of day cannot be resolved is skipped and does not count toward the
            // cap.
            dates.add(ScheduleWallClock.instantOrNull(minuteOfDay, date, zoneId) ?: continue)
        }

        return dates.toList()
    }

    /**
     * Must get the same arguments as the startDates call that produced the list. Returns true only
     * when the list hit the cap and another allowed date still falls on or before the end date.
     */
    fun isTruncated(
        startDates: List<Instant>,
        firstStartsAt: Instant,
        weekdays: Set<ScheduleWeekday>,
        endDate: ScheduleDate?,
        zoneId: ZoneId,
    ): Boolean {
        if (startDates.size < MAXIMUM_OCCURRENCE_COUNT) return false
        var previousDate = ScheduleDate.fromInstantOrNull(startDates.lastOrNull() ?: return false, zoneId) ?: return false
        val firstDate = ScheduleDate.fromInstantOrNull(firstStartsAt, zoneId) ?: return false
        val maximumEndDate = latestEndDateOrNull(firstStartsAt, zoneId) ?: return false
        val defaultEndDate = defaultEndDateOrNull(firstStartsAt, zoneId) ?: return false
        val allowedWeekdays = weekdays + firstDate.weekday
        val resolvedEndDate = (endDate ?: defaultEndDate).coerceAtMost(maximumEndDate)

        // Seven days always covers the next allowed weekday, so a longer scan is not needed.
        repeat(DAYS_PER_WEEK) {
            previousDate = previousDate.plusDaysOrNull(1) ?: return false
            if (previousDate > resolvedEndDate) return false
            if (allowedWeekdays.contains(previousDate.weekday)) return true
        }

        return false
    }
}
