package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import kotlinx.datetime.LocalDate

// Wide screens show the calendar panel and the agenda side by side; narrow screens
// stack the panel above the agenda in a single list.
@Composable
private fun BoxWithConstraintsScope.CalendarReadyContentPanes(
    ready: CalendarDayUiState.Ready,
    interaction: CalendarPanelInteraction,
    onDateSelected: (LocalDate) -> Unit,
    onViewChanged: (CalendarView) -> Unit,
    onPrevious: (LocalDate) -> Unit,
    onNext: (LocalDate) -> Unit,
    onAddEvent: () -> Unit,
    onAddTask: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onOpenAppointment: (AppointmentId) -> Unit,
    callbacks: CalendarAppointmentCallbacks,
    onDaySelected: (LocalDate) -> Unit,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so the layout can switch when the
    // available width changes.
    if (maxWidth >= CALENDAR_TWO_PANE_MIN_WIDTH) {
        Row(modifier = Modifier.fillMaxSize()) {
            CalendarPanel(
                ready = ready,
                interaction = interaction,
                onDateSelected = onDateSelected,
                onViewChanged = onViewChanged,
                onPrevious = onPrevious,
                onNext = onNext,
                modifier = Modifier
                    .width(CALENDAR_PANE_WIDTH)
                    .padding(VelvitixSpacing.large),
            )
            VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the agenda whatever width the fixed panel and divider leave.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("calendar-agenda-list"),
                contentPadding = PaddingValues(VelvitixSpacing.large),
            ) {
                // Both branches render the same agenda items with the same callbacks.
                calendarAgenda(
                    ready = ready,
                    onAddEvent = onAddEvent,
                    onAddTask = onAddTask,
                    onRetry = onRetry,
                    onRefresh = onRefresh,
                    onOpenAppointment = onOpenAppointment,
                    callbacks = callbacks,
                    onDaySelected = onDaySelected,
                )
            }
        }
    } else {
        // Both branches tag their list "calendar-agenda-list", so tests find the agenda in either
        // layout.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("calendar-agenda-list"),
            contentPadding = PaddingValues(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
        ) {
            // The key must stay distinct from every key calendarAgenda emits, because LazyColumn
            // rejects duplicate keys. Placing the panel as the first item lets it scroll away with
            // the agenda.
            item(key = "calendar-panel") {
                CalendarPanel(
                    ready = ready,
                    interaction = interaction,
                    onDateSelected = onDateSelected,
                    onViewChanged = onViewChanged,
                    onPrevious = onPrevious,
                    onNext = onNext,
                    modifier = Modifier.padding(horizontal = VelvitixSpacing.xSmall),
                )
            }
            calendarAgenda(
                ready = ready,
                onAddEvent = onAddEvent,
                onAddTask = onAddTask,
                onRetry = onRetry,
                onRefresh = onRefresh,
                onOpenAppointment = onOpenAppointment,
                callbacks = callbacks,
                onDaySelected = onDaySelected,
            )
        }
    }
}

/**
 * The two-pane layout starts at exactly this width because the check is >=. At 840dp the fixed
 * 420dp panel leaves the agenda 420dp, minus the divider.
 */
private val CALENDAR_TWO_PANE_MIN_WIDTH: Dp = 840.dp

private val CALENDAR_PANE_WIDTH: Dp = 420.dp
