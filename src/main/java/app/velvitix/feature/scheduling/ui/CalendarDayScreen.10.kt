package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection
import java.util.Locale
import kotlin.math.roundToInt

private val CALENDAR_CELL_HEIGHT = 52.dp

private val CALENDAR_COLUMN_SPACING = 6.dp

/**
 * One row's pitch (cell plus row gap), so the offset per selected row matches its position.
 */
private val CALENDAR_ROW_HEIGHT = CALENDAR_CELL_HEIGHT + CALENDAR_ROW_SPACING

@Composable
private fun CalendarMonthRow(
    week: List<CalendarMonthCellProjection>,
    selectedDate: ScheduleDate,
    locale: Locale,
    onSelectDate: (ScheduleDate) -> Unit,
    decorative: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_COLUMN_SPACING),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the width left after column gaps evenly among the cells.
        week.forEach { cell ->
            CalendarDayCell(
                projection = cell.day,
                isSelected = cell.day.date == selectedDate,
                isOutsideMonth = !cell.isInVisibleMonth,
                locale = locale,
                onClick = { onSelectDate(cell.day.date) },
                decorative = decorative,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun CalendarExpandingGrid(
    ready: CalendarDayUiState.Ready,
    rows: List<List<CalendarMonthCellProjection>>,
    progress: () -> Float,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    // A selected date missing from every row gives -1, which falls back to the first row.
    val selectedRowIndex = remember(rows, ready.selectedDate) {
        rows.indexOfFirst { row ->
            row.any { it.day.date == ready.selectedDate }
        }.coerceAtLeast(0)
    }
    val density = LocalDensity.current
    val singleRowHeightPx = with(density) { CALENDAR_CELL_HEIGHT.toPx() }
    val rowHeightPx = with(density) { CALENDAR_ROW_HEIGHT.toPx() }

    // Content is measured at unbounded height for its full size, then clipped to the animated
    // height.
    Box(
        modifier = Modifier
            .testTag("calendar-first-reveal-grid")
            .fillMaxWidth()
            .clipToBounds()
            .layout { measurable, constraints ->
                val measured = measurable.measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = Constraints.Infinity,
                    ),
                )
                // Clamping keeps the height between one cell and the full grid. For example, with
                // a 100px cell and a 500px grid, progress 0.25 gives 200px.
                val currentProgress = progress().coerceIn(0f, 1f)
                // Grows from one row to the full grid while the selected row slides into view.
                val height = (
                    singleRowHeightPx +
                        (measured.height - singleRowHeightPx) * currentProgress
                    )
                // Shifts the grid up so the selected row sits at the top while collapsed. With
                // index 2 at progress 0.5 the shift is one full row pitch, and it reaches 0 when
                // fully expanded.
                val offsetY = -rowHeightPx * selectedRowIndex * (1f - currentProgress)
                layout(measured.width, height.roundToInt().coerceAtLeast(0)) {
                    measured.place(0, offsetY.roundToInt())
                }
            },
    ) {
        CalendarMonthRows(
            rows = rows,
            selectedDate = ready.selectedDate,
            locale = ready.locale,
            onSelectDate = onSelectDate,
        )
    }
}
