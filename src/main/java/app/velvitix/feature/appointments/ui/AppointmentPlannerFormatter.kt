/*
 * Turns planner dates, instants and day availability into display and accessibility strings.
 * Instants are moved into the given zone before formatting, while ScheduleDate values go through
 * toLocalDate. Outputs that lead with a weekday or month pass through sentenceCased, which
 * title-cases only the first letter. All formatters are built once from the constructor arguments,
 * so an instance can be reused for many calls.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.TimeOfDayFormat
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The locale drives every date pattern and the casing, and zoneId applies only to Instant inputs.
 * is24Hour is stored and returned as given; the time pattern comes from timeOfDay instead.
 */
internal class AppointmentPlannerFormatter(
    locale: Locale,
    private val zoneId: ZoneId,
    private val is24Hour: Boolean,
    timeOfDay: TimeOfDayFormat,
) {
    private val selectedDateFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)
    /**
     * Same pattern as the selected date plus the year.
     */
    private val accessibilityDateFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale)
    /**
     * The skeleton yLLLL lets Android pick the locale's order of year and standalone month name
     * instead of a fixed pattern.
     */
    private val monthFormatter = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, "yLLLL"),
        locale,
    )
    private val shortDateFormatter = DateTimeFormatter.ofPattern("d MMM", locale)
    private val longDateFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)
    private val timeFormatter = timeOfDay.formatter()
    private val formatterLocale = locale

    fun selectedDate(date: ScheduleDate): String =
        selectedDateFormatter.format(date.toLocalDate()).sentenceCased(formatterLocale)

    fun month(value: YearMonth): String =
        monthFormatter.format(value).sentenceCased(formatterLocale)

    fun shortDate(date: ScheduleDate): String = shortDateFormatter.format(date.toLocalDate())

    /**
     * Converts to zoneId first, so an instant at 21:30 UTC prints as 00:30 under a UTC+3 zone.
     */
    fun time(value: Instant): String = timeFormatter.format(value.atZone(zoneId))
    fun is24Hour(): Boolean = is24Hour

    /**
     * Joins the two times with an en dash and no spaces; end is not checked against start.
     */
    fun timeRange(
        start: Instant,
        end: Instant,
    ): String = "${time(start)}–${time(end)}"

    /**
     * Only the two start bounds are formatted here; AppointmentPlannerCopy.rangeTitle builds the
     * wording from them and the range.
     */
    fun range(range: AppointmentPlannerStartRangeUiModel): String =
        AppointmentPlannerCopy.rangeTitle(
            range = range,
            earliestTime = time(range.earliestStart),
            latestTime = time(range.latestStart),
        )

    /**
     * Uses the Instant's ISO-8601 text, so two ranges with the same earliest start get the same
     * tag.
     */
    fun rangeTag(range: AppointmentPlannerStartRangeUiModel): String = "appointment-availability-range-${range.earliestStart}"

    @Suppress("LongMethod")
    fun nearestMessage(message: AppointmentPlannerNearestTimeMessage): String =
        when (message) {
            AppointmentPlannerNearestTimeMessage.ScheduleNotConfigured -> {
                "Свободное время появится после настройки графика"
            }

            is AppointmentPlannerNearestTimeMessage.Found -> {
                // The date is taken in zoneId, so a start just after local midnight is shown on
                // the local day even while UTC is still on the previous one.
                AppointmentPlannerCopy.nearestFound(
                    dateTitle = message.startsAt.atZone(zoneId).toLocalDate().format(longDateFormatter).sentenceCased(
                        formatterLocale,
                    ),
                    timeTitle = time(message.startsAt),
                )
            }

            is AppointmentPlannerNearestTimeMessage.NotFound -> {
                AppointmentPlannerCopy.nearestNotFound(message.durationMinutes)
            }

            AppointmentPlannerNearestTimeMessage.Failed -> {
                "Не удалось найти свободное время"
            }
        }

    fun dayAccessibilityLabel(cell: AppointmentPlannerDayCellUiModel): String {
        val date = cell.date.toLocalDate().format(accessibilityDateFormatter)
        // Past days return early, so availability, occupancy and the today marker are left out
        // even when set.
        if (cell.isPast) {
            return "$date, прошедший день, время ставится вручную"
        }
        // fits takes priority: a fitting day gets the free-time phrase whatever its state is.
        val availability = if (cell.fits) {
            "есть свободное время"
        } else {
            // Any state not listed falls through to the last phrase.
            when (cell.state) {
                DayAvailabilityState.UNCONFIGURED -> "график не настроен"
                DayAvailabilityState.DAY_OFF -> "выходной"
                DayAvailabilityState.FINISHED -> "рабочий день завершён"
                DayAvailabilityState.FULLY_BOOKED -> "свободных окон нет"
                else -> "свободного окна не хватает"
            }
        }
        // The fraction is clamped to 0..1, then scaled and rounded: 0.374 gives 37 and 1.2 gives
        // 100. A null fraction adds nothing.
        val occupancy = cell.occupiedFraction
            ?.let { ", занято ${(it.coerceIn(0.0, 1.0) * 100).roundToInt()} процентов" }
            .orEmpty()
        val todayMarker = if (cell.isToday) ", сегодня" else ""
        // Parts are joined with a comma and space; the today marker and occupancy carry their own
        // leading comma, so they vanish cleanly when empty.
        return "$date$todayMarker, $availability$occupancy"
    }
}

/**
 * Upper-cases the first letter only, so "пятница, 5 мая" reads "Пятница, 5 мая".
 */
private fun String.sentenceCased(locale: Locale): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
