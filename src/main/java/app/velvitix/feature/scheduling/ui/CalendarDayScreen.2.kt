package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.util.UUID

/**
 * Used whenever the caller passes no firstRevealSpec.
 */
private val DefaultCalendarExpansionFirstRevealSpec = CalendarExpansionFirstRevealSpec(650L, 340, 700L, 0.18f)

/**
 * Upper bound on content width. Wider windows show background on both sides.
 */
private val CALENDAR_MAX_WIDTH = 1200.dp

@Composable
fun CalendarDayScreen(
    state: CalendarDayUiState,
    onRetry: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    onMarkExpansionFirstRevealShown: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: (ScheduleDate) -> Unit,
    onCreateAppointment: (ScheduleDate) -> Unit,
    onCreateAppointmentAt: (ScheduleDate, Instant) -> Unit,
    onCreateEvent: (ScheduleDate) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit,
    modifier: Modifier = Modifier,
    firstRevealSpec: CalendarExpansionFirstRevealSpec = DefaultCalendarExpansionFirstRevealSpec,
) {
    // Header's own expanded flag, kept across configuration changes.
    val calendarExpanded = rememberSaveable { mutableStateOf(false) }
    // Null for Loading and Error. Only Ready carries a projection and a selected date.
    val ready = state as? CalendarDayUiState.Ready
    // Built before branching on state, so the header and the ready content share one interaction
    // object. It also gets a null ready while loading or failed.
    val panelInteraction = rememberCalendarPanelInteraction(
        ready = ready,
        expansionFirstRevealSpec = firstRevealSpec,
        onMarkFirstRevealShown = onMarkExpansionFirstRevealShown,
    )
    // TopCenter alignment centres the width-capped column horizontally on windows wider than the
    // cap.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("calendar-day-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize, so the column fills the window only up to 1200dp. The
        // insets padding sits inside that cap, so the Box background still reaches behind the
        // system bars.
        Column(
            modifier = Modifier
                .widthIn(max = CALENDAR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Progress is handed over as a property reference, so it is read only where the
            // header uses it instead of in this composable.
            CalendarHeader(
                ready = ready,
                expansionProgress = panelInteraction::progress,
                pageShift = panelInteraction.pageShift(ready?.projection),
                calendarExpanded = calendarExpanded.value,
                onCalendarExpandedChange = { calendarExpanded.value = it },
                onToday = onToday,
                onCreateAppointment = { ready?.selectedDate?.let(onCreateAppointment) },
                onCreateEvent = { ready?.selectedDate?.let(onCreateEvent) },
            )
            // The header stays above every state. While Loading or Error, ready is null, so its
            // create actions do nothing. In Ready, actions that need a date also do nothing while
            // selectedDate is null.
            when (state) {
                CalendarDayUiState.Loading -> CalendarLoading()
                CalendarDayUiState.Error -> CalendarFailure(onRetry)
                is CalendarDayUiState.Ready -> CalendarReadyContent(
                    state = state,
                    panelInteraction = panelInteraction,
                    onRetry = onRetry,
                    onSelectDate = onSelectDate,
                    onMoveWeek = onMoveWeek,
                    onMoveMonth = onMoveMonth,
                    // Any explicit toggle marks the first reveal as shown before forwarding it.
                    onCalendarExpandedChange = { expanded ->
                        onMarkExpansionFirstRevealShown()
                        onCalendarExpandedChange(expanded)
                    },
                    onOpenWorkSchedule = onOpenWorkSchedule,
                    onEditDay = { state.selectedDate?.let(onEditDay) },
                    onCreateAppointment = { state.selectedDate?.let(onCreateAppointment) },
                    onCreateAppointmentAt = { startsAt ->
                        state.selectedDate?.let { date -> onCreateAppointmentAt(date, startsAt) }
                    },
                    appointmentCallbacks = appointmentCallbacks,
                    onOpenEvent = onOpenEvent,
                )
            }
        }
    }
}
