package app.velvitix.feature.scheduling.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.ZoneId

private val CALENDAR_CELL_HEIGHT = 52.dp
private val CALENDAR_ROW_SPACING = 8.dp

private fun CalendarDayUiState.Ready.monthGridDates(offsetByMonths: Int): CalendarMonthGridDates? {
    // The weekday of the first grid cell decides which day starts each week row.
    val firstWeekday = projection.monthGrid.firstOrNull()?.day?.date?.toLocalDate()?.dayOfWeek
        ?: return null
    val firstDate = try {
        projection.visibleMonthFirstDate.toLocalDate()
            .plusMonths(offsetByMonths.toLong())
            .withDayOfMonth(1)
    } catch (e: DateTimeException) {
        return null
    }
    // These are the leading cells before day 1. Adding 7 keeps the difference non-negative: a
    // Wednesday first with Monday-start weeks gives (3 - 1 + 7) % 7 = 2.
    val firstDayIndex = (firstDate.dayOfWeek.value - firstWeekday.value + 7) % 7
    val totalCells = firstDayIndex + firstDate.lengthOfMonth()
    // This fills out the last week row, and the outer % 7 makes an already full row add nothing.
    // For example, 2 + 31 = 33 cells pads by 2 to 35, which is five rows.
    val rowPadding = (7 - totalCells % 7) % 7
    val startDate = try {
        firstDate.minusDays(firstDayIndex.toLong())
    } catch (e: DateTimeException) {
        return null
    }
    val gridDates = ArrayList<ScheduleDate>(totalCells + rowPadding)
    repeat(totalCells + rowPadding) { index ->
        gridDates += startDate.plusDays(index.toLong()).toScheduleDateOrNull()
            ?: return null
    }
    return CalendarMonthGridDates(
        monthFirstDateInclusive = firstDate,
        cellDatesInPrintOrder = gridDates,
    )
}

/**
 * Spacing falls only between rows, so zero rows give zero height.
 */
private fun gridHeightPx(density: Density, rowCount: Int): Float = with(density) {
    ((CALENDAR_CELL_HEIGHT * rowCount) + (CALENDAR_ROW_SPACING * maxOf(rowCount - 1, 0)))
        .toPx()
}

val DefaultCalendarExpansionFirstRevealSpec = CalendarExpansionFirstRevealSpec(
    gridFadeInDelayMillis = 650L,
    gridFadeInDurationMillis = 340,
    gridExpandSettleExclusiveMillis = 700L,
    materialCurveReach = 0.18f,
)

private fun CalendarBlock.isMultiDayAllDay(): Boolean {
    if (!isAllDay) return false
    val zoneId = runCatching {
        ZoneId.of(timeZoneIdentifier)
    }.getOrNull() ?: return false
    val startingDate = ScheduleDate.fromInstantOrNull(startsAt, zoneId)
        ?: return false
    val endingInclusiveDate = try {
        // The end is treated as exclusive, so an event ending exactly at midnight counts on the
        // previous day.
        ScheduleDate.fromInstantOrNull(endsAt.minusNanos(1), zoneId)
    } catch (e: Exception) {
        null
    }
    return endingInclusiveDate != null && endingInclusiveDate != startingDate
}
