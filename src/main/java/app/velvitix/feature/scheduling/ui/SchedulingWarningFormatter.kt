/*
 * Builds display lines for scheduling warnings, choosing one of three wordings by the presentation
 * mode. Inside each mode the line depends on the warning source: outside working hours, an
 * appointment, or a calendar block. Time ranges go through the zone-bound formatter from
 * TimeOfDayFormat. The work-schedule mode also puts a localized medium date in front. Identical
 * lines are merged, so the result can be shorter than the input.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal object SchedulingWarningFormatter {
    /**
     * Maps each item in input order, then distinct() keeps only the first copy of each line; an
     * empty list gives an empty result. Two OutsideWorkingHours warnings in any mode produce the
     * same fixed label, so they come out as one line.
     */
    fun format(
        details: List<SchedulingWarningDetails>,
        presentation: SchedulingWarningPresentation,
        zoneId: ZoneId,
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): List<String> = details.map { item ->
        when (presentation) {
            SchedulingWarningPresentation.WORK_SCHEDULE -> workScheduleLine(
                item, zoneId, locale, timeOfDay,
            )
            SchedulingWarningPresentation.DAY_OVERRIDE -> dayOverrideLine(
                item, zoneId, locale, timeOfDay,
            )
            SchedulingWarningPresentation.CALENDAR_BLOCK -> calendarBlockLine(
                item, zoneId, locale, timeOfDay,
            )
        }
    }.distinct()

    private fun workScheduleLine(
        details: SchedulingWarningDetails,
        zoneId: ZoneId,
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): String = when (details.warning.source) {
        SchedulingWarningSourceFingerprint.OutsideWorkingHours ->
            "Запись вне графика"

        is SchedulingWarningSourceFingerprint.Appointment -> {
            val start = details.appointmentStartsAt
            val end = details.appointmentEndsAt
            if (start != null && end != null) {
                "Запись: ${formatDatedInterval(start, end, zoneId, locale, timeOfDay)}"
            } else {
                "Запись вне графика"
            }
        }

        is SchedulingWarningSourceFingerprint.CalendarBlock -> {
            val title = details.calendarBlockTitle
            val start = details.calendarBlockStartsAt
            val end = details.calendarBlockEndsAt
            // All three fields must be present; if any one is null the generic label is used and
            // the known parts are dropped.
            if (title != null && start != null && end != null) {
                val interval = formatDatedInterval(start, end, zoneId, locale, timeOfDay)
                "Событие: $title, $interval"
            } else {
                "Событие вне графика"
            }
        }
    }

    private fun dayOverrideLine(
        details: SchedulingWarningDetails,
        zoneId: ZoneId,
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): String = when (details.warning.source) {
        SchedulingWarningSourceFingerprint.OutsideWorkingHours -> "Время вне графика"
        is SchedulingWarningSourceFingerprint.Appointment -> {
            val client = details.appointmentClientName ?: "Клиент"
            val interval = formatTimeInterval(
                details.warning.interval.start,
                details.warning.interval.endExclusive,
                zoneId,
                locale,
                timeOfDay,
            )
            "Запись: $client, $interval"
        }

        is SchedulingWarningSourceFingerprint.CalendarBlock -> {
            // This mode shows only the block title and no time.
            val title = details.calendarBlockTitle ?: "Событие"
            "Событие: $title"
        }
    }

    private fun calendarBlockLine(
        details: SchedulingWarningDetails,
        zoneId: ZoneId,
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): String = when (details.warning.source) {
        SchedulingWarningSourceFingerprint.OutsideWorkingHours -> "Время выходит за рабочий график"
        is SchedulingWarningSourceFingerprint.Appointment -> {
            val client = details.appointmentClientName ?: "Клиент"
            // Each end falls back to the warning interval on its own, so start and end may come
            // from different sources.
            val start = details.appointmentStartsAt ?: details.warning.interval.start
            val end = details.appointmentEndsAt ?: details.warning.interval.endExclusive
            "Запись — $client: ${formatTimeInterval(start, end, zoneId, locale, timeOfDay)}"
        }

        is SchedulingWarningSourceFingerprint.CalendarBlock -> {
            "Событие — ${details.calendarBlockTitle ?: "Событие"}"
        }
    }

    private fun formatDatedInterval(
        start: Instant, end: Instant, zoneId: ZoneId, locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): String {
        // The date is taken from the start only, so an interval crossing midnight in the zone
        // shows the start day with both times.
        val day = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
            .format(start.atZone(zoneId))
        return "$day, ${formatTimeInterval(start, end, zoneId, locale, timeOfDay)}"
    }

    private fun formatTimeInterval(
        start: Instant, end: Instant, zoneId: ZoneId, locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ): String {
        // A new formatter is built on every call; the end is printed as given, including the
        // warning interval's exclusive end.
        val formatter = timeOfDay.formatter(zoneId)
        return "${formatter.format(start)}–${formatter.format(end)}"
    }
}
