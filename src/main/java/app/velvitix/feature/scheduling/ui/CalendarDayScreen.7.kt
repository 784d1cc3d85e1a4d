package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarMonthCellProjection

private val CALENDAR_CELL_HEIGHT = 52.dp

// Content of the calendar panel: weekday header, grid and the expansion handle.
@Composable
private fun calendarPanelContent(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    list: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    expansionRange: Float,
    decaySpec: DecayAnimationSpec<Float>,
) {
    Column(
        Modifier.padding(
            start = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            top = VelvitixSpacing.medium,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CalendarWeekdayHeader(ready)
        CalendarGrid(ready, interaction, list, onSelectDate)
        // The handle gets a reader, not a value, so progress is read where it is used rather than
        // here.
        val progress: () -> Float = interaction::progress
        // Keyed on expanded so the lambda toggles the current value rather than a stale one.
        val onTap = remember(interaction, onExpandedChange, expanded) {
            {
                interaction.cancelFirstReveal()
                onExpandedChange(!expanded)
            }
        }
        val onDragStart = remember(interaction) { { interaction.beginExpansionDrag() } }
        val onDrag: (Float) -> Unit = remember(interaction, expansionRange) {
            { delta: Float ->
                interaction.dragExpansion(delta / expansionRange)
            }
        }
        val onDragEnd = remember(interaction, expanded, onExpandedChange, decaySpec, expansionRange) {
            { velocity: Float ->
                val target = decaySpec.calculateTargetValue(0f, velocity) / expansionRange
                val expand = interaction.resolveExpansionTarget(target)
                interaction.settleExpansion(expand)
                // The parent is told only when settling flips the state, so no redundant update is
                // sent.
                if (expand != expanded) {
                    onExpandedChange(expand)
                }
            }
        }
        CalendarExpansionHandle(
            expanded = expanded,
            progress = progress,
            onTap = onTap,
            onDragStart = onDragStart,
            onDrag = onDrag,
            onDragEnd = onDragEnd,
        )
    }
}

@Composable
private fun CalendarGrid(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    list: List<List<CalendarMonthCellProjection>>,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    val expanded = ready.isCalendarExpanded
    // Date taps are dropped while the panel is busy.
    val latestOnSelectDate = remember(interaction, onSelectDate) {
        { date: ScheduleDate ->
            if (!interaction.isBusy()) onSelectDate(date)
        }
    }
    // Fully collapsed shows the week pager, fully expanded the month pager; anything between animates.
    val collapsed by remember(expanded, interaction) { derivedStateOf { !expanded && interaction.progress <= 0.001f } }
    val idle by remember(expanded, interaction) { derivedStateOf { expanded && interaction.progress >= 0.999f } }
    when {
        collapsed -> CalendarWeekPager(ready, interaction, latestOnSelectDate)
        idle -> CalendarMonthPager(ready, interaction, list, latestOnSelectDate)
        else -> CalendarExpandingGrid(ready, list, { interaction.progress }, latestOnSelectDate)
    }
}

@Composable
private fun CalendarWeekPager(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    onSelectDate: (ScheduleDate) -> Unit,
) {
    // The week pager is one cell tall.
    CalendarPager(
        interaction = interaction,
        modifier = Modifier.height(CALENDAR_CELL_HEIGHT),
    ) { offset, pageModifier, decorative ->
        val page = interaction.pageIndex(offset, ready.projection)
        val days = remember(ready.projection, page) { weekDays(ready, page) }
        CalendarWeekRow(
            days = days,
            selected = ready.selectedDate,
            locale = ready.locale,
            onSelectDate = onSelectDate,
            modifier = pageModifier,
            decorative = decorative,
        )
    }
}
