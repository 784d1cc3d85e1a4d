/*
 * Turns instants, schedule dates, calendar blocks, minute counts and minor money amounts into
 * display strings for one locale and display zone. The date and time formatters are built once at
 * construction and reused. Timed event ranges are clipped to the shown day, and all-day events are
 * checked for spanning several dates in their own zone.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.appointment.RelativeAppointmentTimeText
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal class TodayFormatter(
    private val locale: Locale,
    private val displayZoneId: ZoneId,
    private val timeOfDay: TimeOfDayFormat,
) {
    private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", locale).withZone(displayZoneId)
    private val weekday = DateTimeFormatter.ofPattern("EEEE", locale).withZone(displayZoneId)
    private val fullDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        .withLocale(locale)
        .withZone(displayZoneId)
    private val displayTime = timeOfDay.formatter(displayZoneId)
    private val money = RubleAmountFormatter(locale)

    fun dayMonth(value: Instant): String = dayMonth.format(value)

    /**
     * Uppercases only the first character, in the formatter's locale, and leaves a name that
     * already starts uppercase unchanged.
     */
    fun weekday(value: Instant): String = weekday.format(value).replaceFirstChar { character ->
        if (character.isLowerCase()) character.titlecase(locale) else character.toString()
    }

    /**
     * If the date has no start of day in the display zone, its raw canonical value is shown
     * instead.
     */
    fun fullDate(value: ScheduleDate): String = value.startOfDayOrNull(displayZoneId)
        ?.let(fullDate::format)
        ?: value.canonicalValue

    fun time(value: Instant): String = displayTime.format(value)
    /**
     * Unlike the one-argument overload, this goes through timeOfDay.title with the given zone
     * instead of the cached display formatter.
     */
    fun time(value: Instant, zoneId: ZoneId): String = timeOfDay.title(value, zoneId)
    fun timeRange(startsAt: Instant, endsAt: Instant, zoneId: ZoneId = displayZoneId): String =
        "${time(startsAt, zoneId)}–${time(endsAt, zoneId)}"

    /**
     * Clips the event to the shown day, from its start up to the next day's start. For example, a
     * 22:00–02:00 event shown on its second day renders as 00:00–02:00. The unclipped range is
     * shown if the day bounds fail or the clipped range is empty.
     */
    fun timedEventRange(event: CalendarBlock, displayDate: ScheduleDate): String {
        val dayStartsAt = displayDate.startOfDayOrNull(displayZoneId)
        val dayEndsAt = displayDate.plusDaysOrNull(1)?.startOfDayOrNull(displayZoneId)
        if (dayStartsAt == null || dayEndsAt == null) {
            return timeRange(event.startsAt, event.endsAt)
        }
        val renderStart = maxOf(event.startsAt, dayStartsAt)
        val renderEnd = minOf(event.endsAt, dayEndsAt)
        if (renderStart >= renderEnd) {
            return timeRange(event.startsAt, event.endsAt)
        }
        return timeRange(renderStart, renderEnd)
    }

    fun isMultiDayAllDayEvent(event: CalendarBlock): Boolean {
        if (!event.isAllDay) return false

        // An identifier that ZoneId.of rejects falls back to the display zone.
        val eventZone = runCatching { ZoneId.of(event.timeZoneIdentifier) }
            .getOrElse { displayZoneId }
        val start = ScheduleDate.fromInstantOrNull(event.startsAt, eventZone)
        // The end is treated as exclusive, so an event ending exactly at midnight stays on its
        // start date.
        val lastIncludedInstant = event.endsAt.minusNanos(1)
        val end = ScheduleDate.fromInstantOrNull(lastIncludedInstant, eventZone)

        return start != null && end != null && start != end
    }

    fun duration(minutes: Int): String = AppointmentDurationText.title(minutes)
    fun money(minor: Long): String = money.full(minor)
    fun futureRelative(target: Instant, now: Instant): String = RelativeAppointmentTimeText.remaining(target, now)
    fun elapsedRelative(target: Instant, now: Instant): String = RelativeAppointmentTimeText.elapsed(target, now)
}
