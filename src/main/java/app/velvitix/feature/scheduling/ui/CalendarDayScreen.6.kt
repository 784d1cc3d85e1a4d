package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.splineBasedDecay
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.domain.scheduling.ScheduleDate

/** Minimum horizontal swipe distance for the calendar panel gesture. */
private val HORIZONTAL_SWIPE_THRESHOLD = 36.dp

/** Shared height for one month-grid row, including cell content and inter-row spacing. */
private val CALENDAR_ROW_HEIGHT = CALENDAR_CELL_HEIGHT + CALENDAR_ROW_SPACING

private val CALENDAR_PANEL_SHAPE = RoundedCornerShape(CALENDAR_CARD_CORNER_RADIUS)

/** Week/month calendar panel with swipe navigation and accessibility actions for moving between periods. */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
private fun CalendarPanel(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val calendarExpanded = ready.isCalendarExpanded()
    val density = LocalDensity.current
    // The spline decay depends on density, so it is rebuilt only when density changes.
    val spec = remember(density) { splineBasedDecay<Float>(density) }
    // 36 dp becomes 72 px at density 2.
    val swipeThresholdPx = with(density) { HORIZONTAL_SWIPE_THRESHOLD.toPx() }
    // The gesture handler reads the latest state through this holder, so a new `ready` alone does
    // not restart pointer input.
    val state = rememberUpdatedState(ready)
    // Labels follow the mode, matching the month or week step the actions take.
    val previous = stringResource(if (calendarExpanded) R.string.calendar_previous_month else R.string.calendar_previous_week)
    val next = stringResource(if (calendarExpanded) R.string.calendar_next_month else R.string.calendar_next_week)
    val monthGrid = ready.projection.monthGrid
    // Rows of seven days; a grid whose size is not a multiple of seven ends with a shorter row.
    val list = remember(monthGrid) { monthGrid.chunked(7) }
    // Pixel span of all rows but one, floored at one row. A 42-cell grid gives 6 rows, so 5 row
    // heights; an empty or one-row grid still gives one row height.
    val rowsHeightPx = with(density) { (CALENDAR_ROW_HEIGHT * (list.size - 1).coerceAtLeast(1)).toPx() }
    // Runs on first composition and again whenever the interaction or projection changes.
    LaunchedEffect(interaction, ready.projection) { interaction.notifyContentChanged() }
    DisposableEffect(interaction) {
        CalendarPanel60OnDispose(interaction)
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                calendarPanelSemantics(
                    previous,
                    next,
                    calendarExpanded,
                    onMoveMonth,
                    onMoveWeek,
                    this,
                )
            }
            .pointerInput(
                calendarExpanded,
                swipeThresholdPx,
                remember(
                    interaction,
                    spec,
                    swipeThresholdPx,
                    state,
                    calendarExpanded,
                    onMoveMonth,
                    onMoveWeek,
                ) {
                    // Pointer input restarts when the expanded mode or threshold changes, and this
                    // handler is rebuilt when any of its inputs change.
                    CalendarPanel41(interaction, spec, swipeThresholdPx, state, calendarExpanded, onMoveMonth, onMoveWeek)
                },
            )
            .systemGestureExclusion()
            .testTag("calendar-panel"),
        shape = CALENDAR_PANEL_SHAPE,
        color = MaterialTheme.colorScheme.surface,
    ) {
        CalendarPanelLambda9(
            ready = ready,
            interaction = interaction,
            list = list,
            onSelectDate = onSelectDate,
            calendarExpanded = calendarExpanded,
            onCalendarExpandedChange = onCalendarExpandedChange,
            rowsHeightPx = rowsHeightPx,
            spec = spec,
        )
    }
}

private fun calendarPanelSemantics(previous: String, next: String, calendarExpanded: Boolean, onMoveMonth: (Int) -> Unit, onMoveWeek: (Int) -> Unit, semanticsReceiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
    // Each action moves one period back or forward in the current mode and returns true as
    // handled.
    semanticsReceiver.customActions =
        listOf(
            CustomAccessibilityAction(previous) {
                if (calendarExpanded) onMoveMonth(-1) else onMoveWeek(-1)
                true
            },
            CustomAccessibilityAction(next) {
                if (calendarExpanded) onMoveMonth(1) else onMoveWeek(1)
                true
            },
        )
}
