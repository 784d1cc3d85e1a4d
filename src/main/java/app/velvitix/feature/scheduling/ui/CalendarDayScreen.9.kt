package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarDayProjection
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun CalendarWeekdayHeader(ready: CalendarDayUiState.Ready) {
    // This row uses the same column spacing and equal weights as the day rows, so each weekday
    // label stays centred over its day column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = VelvitixSpacing.xSmall,
                bottom = VelvitixSpacing.small,
            )
            .height(CALENDAR_WEEKDAY_HEIGHT),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ready.projection.weekDays.forEach { day ->
            // Standalone abbreviated weekday name, e.g. "Mon"
            val label = remember(day.date, ready.locale) {
                DateTimeFormatter.ofPattern("ccc", ready.locale)
                    .format(day.date.toLocalDate())
            }
            // Uppercasing takes the locale because case rules differ by language, such as the
            // dotted and dotless i in Turkish.
            Text(
                modifier = Modifier.weight(1f),
                text = label.uppercase(ready.locale),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun CalendarWeekRow(
    days: List<CalendarDayProjection>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.Top,
    ) {
        // Every cell takes an equal share of the width, so the number of days sets the column
        // count, and an empty list gives an empty row.
        days.forEach { day ->
            CalendarDayCell(
                projection = day,
                isSelected = day.date == selectedDate,
                isToday = false,
                locale = locale,
                onClick = { onSelectDate(day.date) },
                modifier = Modifier.weight(1f),
                decorative = decorative,
            )
        }
    }
}

@Composable
private fun CalendarMonthRows(
    rows: List<List<CalendarMonthCellProjection>>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CALENDAR_ROW_SPACING),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { week ->
            CalendarMonthRow(
                days = week,
                selectedDate = selectedDate,
                locale = locale,
                onSelectDate = onSelectDate,
                decorative = decorative,
            )
        }
    }
}

/**
 * Shared by the weekday header and the day rows; changing it for only one would misalign the
 * columns.
 */
private val CALENDAR_COLUMN_SPACING = 6.dp
private val CALENDAR_ROW_SPACING = 8.dp
private val CALENDAR_WEEKDAY_HEIGHT = 18.dp
