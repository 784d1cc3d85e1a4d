package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun CalendarMonthPager(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    currentRows: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    val adjacentRowCounts =
        remember(ready.projection.visibleMonthFirstDate) {
            adjacentMonthRowCount(ready, -1) to adjacentMonthRowCount(ready, 1)
        }
    val density = LocalDensity.current
    // The height only has to follow the drag when a neighbouring month has a different row count.
    val heightPx =
        if (
            adjacentRowCounts.first == currentRows.size &&
            adjacentRowCounts.second == currentRows.size
        ) {
            null
        } else {
            remember(interaction, ready, density, adjacentRowCounts, currentRows) {
                { pageWidth: Float ->
                    val targetPageIndex = interaction.pageShift(ready.projection)
                    val restingRowCount =
                        when {
                            targetPageIndex < 0 -> adjacentRowCounts.first
                            targetPageIndex > 0 -> adjacentRowCounts.second
                            else -> currentRows.size
                        }
                    val restingHeight = gridHeightPx(density, restingRowCount)
                    val pageOffset = interaction.pageOffset
                    // Skips interpolation before the width is known and when there is no drag,
                    // which also avoids dividing by zero.
                    if (pageWidth <= 0f || pageOffset == 0f) {
                        restingHeight
                    } else {
                        val movingRowCount =
                            if (pageOffset < 0f) adjacentRowCounts.second else adjacentRowCounts.first
                        val movingHeight = gridHeightPx(density, movingRowCount)
                        val distance = (abs(pageOffset) / pageWidth).coerceIn(0f, 1f)
                        // Moves linearly from the resting height towards the incoming month's
                        // height. With a resting height of 400 px, a moving height of 480 px and a
                        // quarter-page drag, the result is 400 + 80 × 0.25 = 420 px.
                        restingHeight + (movingHeight - restingHeight) * distance
                    }
                }
            }
        }
    CalendarPager(
        interaction = interaction,
        heightPx = heightPx,
    ) { pageOffset, pageModifier, decorative ->
        val pageIndex = interaction.pageIndex(pageOffset, ready.projection)
        val rowsForPage =
            remember(ready.projection, pageIndex) {
                // Page 0 reuses the rows already built for the visible month.
                if (pageIndex == 0) currentRows else monthRows(ready, pageIndex)
            }
        CalendarMonthRows(
            rows = rowsForPage,
            selectedDate = ready.selectedDate,
            localeTag = ready.locale,
            onSelectDate = onSelectDate,
            modifier = pageModifier,
            decorative = decorative,
        )
    }
}
@Composable
private fun CalendarPager(
    interaction: CalendarPanelInteraction,
    modifier: Modifier = Modifier,
    heightPx: ((Float) -> Float)? = null,
    page: @Composable (pageIndex: Int, modifier: Modifier, decorative: Boolean) -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth().clipToBounds()) {
        val pageWidthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        LaunchedEffect(pageWidthPx) {
            interaction.CalendarPagerEffect(pageWidthPx)
        }
        // Measures the three pages side by side and shows one page width, shifted by the drag offset.
        val pagerLayoutModifier =
            remember(pageWidthPx, interaction, heightPx) {
                Modifier.layout { measurable, _ ->
                    val threePageWidth = pageWidthPx * 3
                    val triptych =
                        measurable.measure(
                            Constraints(
                                minWidth = threePageWidth,
                                maxWidth = threePageWidth,
                                minHeight = 0,
                                maxHeight = Constraints.Infinity,
                            ),
                        )
                    val measuredHeight =
                        heightPx
                            ?.invoke(pageWidthPx.toFloat())
                            ?.roundToInt()
                            ?.coerceAtLeast(0)
                            ?: triptych.height
                    layout(pageWidthPx, measuredHeight) {
                        // Starting one page width to the left keeps page 0 in view at rest. A
                        // positive drag offset slides the previous month in, and a negative one
                        // slides the next month in.
                        triptych.place(-pageWidthPx + interaction.pageOffset.roundToInt(), 0)
                    }
                }
            }
        Row(
            modifier = pagerLayoutModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val pageModifier = Modifier.width(maxWidth)
            // Neighbouring pages are drawn only for the slide, so their semantics are cleared and
            // accessibility sees just the current month.
            val adjacentPageModifier = pageModifier.clearAndSetSemantics {}
            page(-1, adjacentPageModifier, true)
            page(0, pageModifier, false)
            page(1, adjacentPageModifier, true)
        }
    }
}
