package app.velvitix.feature.scheduling.ui

import android.text.format.DateFormat
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import app.velvitix.R
import app.velvitix.core.designsystem.velvitixCalendarColors
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.appointment.RelativeAppointmentTimeText
import app.velvitix.feature.scheduling.domain.CalendarDayMarkers
import app.velvitix.feature.scheduling.domain.CalendarDayProjection
import app.velvitix.feature.scheduling.domain.CalendarMarkerProjection
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

private val EVENT_MARKER_COLOR = Color(0xFFAF52DE)

// Picks the Russian plural form (one / few / many) that matches count.
private fun russianCalendarCount(
    count: Int,
    one: String,
    few: String,
    many: String,
): String {
    // Taking abs of the Long keeps Int.MIN_VALUE positive, since abs of that Int is still
    // negative. The sign stays in the returned text.
    val absolute = abs(count.toLong())
    val mod10 = absolute % 10
    val mod100 = absolute % 100
    val noun = when {
        // For example, 1, 21 and 101 take "one", 11 and 111 take "many", 22 takes "few" and 12
        // takes "many".
        mod10 == 1L && mod100 != 11L -> one
        mod10 in 2L..4L && mod100 !in 12L..14L -> few
        else -> many
    }
    return "$count $noun"
}

@Composable
private fun calendarHeaderTitle(
    ready: CalendarDayUiState.Ready,
    expanded: Boolean,
    monthShift: Int = 0,
): String {
    // monthShift is not part of the key because the pattern depends only on locale and mode.
    val formatter = remember(ready.locale, expanded) {
        DateTimeFormatter.ofPattern(
            if (expanded) DateFormat.getBestDateTimePattern(ready.locale, "yLLLL") else "EEEE, d MMMM",
            ready.locale,
        )
    }
    val value = if (expanded) {
        ready.visibleMonthFirstDate.toLocalDate().plusMonths(monthShift.toLong())
    } else {
        ready.selectedDate.toLocalDate()
    }
    // Russian month and weekday names format in lowercase, so only the first character is raised,
    // using the locale's titlecase rules.
    return formatter.format(value).replaceFirstChar { first ->
        if (first.isLowerCase()) first.titlecase(ready.locale) else first.toString()
    }
}

@Composable
private fun calendarDayDescription(
    projection: CalendarDayProjection,
    selected: Boolean,
    adjacentMonth: Boolean,
    locale: Locale,
): String {
    val dateText = remember(projection.date, locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withLocale(locale)
            .format(projection.date.toLocalDate())
    }
    val appointments = russianCalendarCount(
        projection.markers.appointmentCount,
        "запись",
        "записи",
        "записей",
    )
    val events = russianCalendarCount(
        projection.markers.eventCount,
        "событие",
        "события",
        "событий",
    )
    return buildString {
        append(dateText)
        if (projection.isToday) append(", сегодня")
        if (selected) append(", выбрано")
        if (adjacentMonth) append(", соседний месяц")
        // The appointment count is always spoken, even as zero, while events are only mentioned
        // when there is at least one.
        append(", ")
        append(appointments)
        if (projection.markers.eventCount > 0) {
            append(", ")
            append(events)
        }
        when (projection.availability?.state) {
            DayAvailabilityState.DAY_OFF -> append(", выходной")
            DayAvailabilityState.FINISHED -> append(", рабочий день завершён")
            DayAvailabilityState.UNCONFIGURED -> append(", график не настроен")
            null -> Unit
            else -> {
                projection.occupiedFraction?.let { occupied ->
                    append(", занято ")
                    append((occupied * 100).roundToInt())
                    append(" процентов рабочего времени")
                }
            }
        }
    }
}

@Composable
private fun dayBackgroundColor(
    projection: CalendarDayProjection,
    adjacentMonth: Boolean,
) = when {
    // Adjacent-month cells stay transparent even if they are days off or finished days.
    adjacentMonth -> Color.Transparent
    projection.availability?.state == DayAvailabilityState.DAY_OFF ->
        MaterialTheme.velvitixCalendarColors.dayOff

    projection.availability?.state == DayAvailabilityState.FINISHED ->
        MaterialTheme.velvitixCalendarColors.finishedDay

    else -> MaterialTheme.colorScheme.surface
}

@Composable
private fun markerColor(projection: CalendarMarkerProjection): Color = when (projection) {
    is CalendarMarkerProjection.EventMarker -> EVENT_MARKER_COLOR
    is CalendarMarkerProjection.AppointmentMarker -> when (projection.status) {
        AppointmentStatus.REQUESTED -> MaterialTheme.velvitixStatusColors.warning.accent
        AppointmentStatus.CONFIRMED -> MaterialTheme.colorScheme.primary
        AppointmentStatus.COMPLETED -> MaterialTheme.velvitixStatusColors.success.accent
        AppointmentStatus.CANCELLED -> MaterialTheme.velvitixStatusColors.neutral.accent
    }
}

private fun AppointmentStatus.labelResource(): Int = when (this) {
    AppointmentStatus.REQUESTED -> R.string.calendar_status_requested
    AppointmentStatus.CONFIRMED -> R.string.calendar_status_confirmed
    AppointmentStatus.COMPLETED -> R.string.calendar_status_completed
    AppointmentStatus.CANCELLED -> R.string.calendar_status_cancelled
}

private fun calendarRemainingSentence(until: Instant, now: Instant): String =
    RelativeAppointmentTimeText.remainingSentence(until, now)

private fun calendarElapsedText(since: Instant, now: Instant): String =
    RelativeAppointmentTimeText.elapsed(since, now)

private fun ScheduleDate.toLocalDate(): LocalDate =
    LocalDate.of(year, month, day)

private fun LocalDate.toScheduleDateOrNull(): ScheduleDate? =
    ScheduleDate.createOrNull(year, monthValue, dayOfMonth)

// In-month cells of the adjacent grids go in first; the current grid and the week override them.
private fun CalendarDayUiState.Ready.knownDays(): Map<ScheduleDate, CalendarDayProjection> = buildMap {
    for (cell in projection.previousMonthGrid) {
        if (cell.isInVisibleMonth) put(cell.day.date, cell.day)
    }
    for (cell in projection.nextMonthGrid) {
        if (cell.isInVisibleMonth) put(cell.day.date, cell.day)
    }
    for (cell in projection.monthGrid) {
        // An out-of-month cell of the current grid only fills dates that neither adjacent grid
        // supplied.
        if (cell.isInVisibleMonth || !containsKey(cell.day.date)) {
            put(cell.day.date, cell.day)
        }
    }
    // Week days go in last, so their data wins over any grid cell for the same date.
    for (day in projection.weekDays) {
        put(day.date, day)
    }
}

private fun CalendarDayUiState.Ready.dayAt(
    date: ScheduleDate,
    known: Map<ScheduleDate, CalendarDayProjection>,
): CalendarDayProjection = known[date] ?: CalendarDayProjection(
    date,
    date == projection.displayToday,
    CalendarDayMarkers.Empty,
    null,
)

private fun CalendarDayUiState.Ready.weekDays(offsetByWeeks: Int): List<CalendarDayProjection> {
    if (offsetByWeeks == 0) return projection.weekDays
    // An empty week cannot be shifted, so it is returned as is.
    val firstDate = projection.weekDays.firstOrNull()?.date ?: return projection.weekDays
    val known = knownDays()
    // Dates out of range fall back to the current week.
    val start = try {
        firstDate.toLocalDate().plusWeeks(offsetByWeeks.toLong())
    } catch (e: DateTimeException) {
        return projection.weekDays
    }
    // A shifted week always has seven days. If any single date cannot be converted, the whole
    // current week is returned instead of a partial one.
    return (0 until 7).map { dayOffset ->
        val date = start.plusDays(dayOffset.toLong()).toScheduleDateOrNull() ?: return projection.weekDays
        dayAt(date, known)
    }
}

private fun CalendarDayUiState.Ready.monthRows(offsetByMonths: Int): List<List<CalendarMonthCellProjection>> {
    val grid = when {
        offsetByMonths < 0 -> projection.previousMonthGrid
        offsetByMonths > 0 -> projection.nextMonthGrid
        else -> projection.monthGrid
    }
    // The grids are rows of seven cells each.
    if (grid.isNotEmpty()) return grid.chunked(7)
    val fallback = projection.monthGrid.chunked(7)
    val dates = monthGridDates(offsetByMonths) ?: return fallback
    val known = knownDays()
    return dates.dates.map { date ->
        CalendarMonthCellProjection(
            dayAt(date, known),
            date.year == dates.monthStart.year && date.month == dates.monthStart.monthValue,
        )
    }.chunked(7)
}

private fun CalendarDayUiState.Ready.adjacentMonthRowCount(offsetByMonths: Int): Int {
    // Any offset that is not negative, including zero, reads the next-month grid.
    val grid = if (offsetByMonths < 0) projection.previousMonthGrid else projection.nextMonthGrid
    if (grid.isNotEmpty()) return grid.size / 7
    return monthGridDates(offsetByMonths)?.dates?.size?.div(7) ?: projection.monthRowCount
}
