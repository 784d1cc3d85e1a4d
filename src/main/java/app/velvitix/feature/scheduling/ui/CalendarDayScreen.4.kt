package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
private fun CalendarLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.testTag("calendar-loading"))
    }
}

@Composable
private fun CalendarFailure(onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(VelvitixSpacing.xLarge), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.calendar_load_error),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(R.string.calendar_load_error_detail),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onRetry) { Text(stringResource(R.string.calendar_try_again)) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CalendarReadyContent(
    state: CalendarDayUiState.Ready,
    panel: CalendarPanelInteraction,
    onRetrySharedSettings: () -> Unit,
    onSelectDate: (ScheduleDate) -> Unit,
    onMoveWeek: (Int) -> Unit,
    onMoveMonth: (Int) -> Unit,
    onCalendarExpandedChange: (Boolean) -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Fractional pane heights need a finite height; inside an unbounded parent, such as a
        // vertical scroller, the branch below swaps in a plain stacked layout.
        val boundedHeight = maxHeight.isFinite
        Scaffold(
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = onCreateAppointment,
                    text = { Text(stringResource(R.string.calendar_add_appointment)) },
                    icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                    modifier = Modifier.testTag("calendar-add-appointment"),
                )
            },
        ) { paddingValues ->
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = onRetrySharedSettings,
                modifier = Modifier.fillMaxSize().padding(paddingValues),
            ) {
                if (boundedHeight) {
                    val content = calculateCalendarLayout(
                        constraints = Constraints(
                            maxWidth = constraints.maxWidth,
                            maxHeight = constraints.maxHeight,
                        ),
                        state = state,
                        calendarFraction = calendarFraction,
                        dayFraction = dayFraction,
                    )
                    Column(
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
                        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                    ) {
                        CalendarSummary(
                            state.day,
                            state.workMonth,
                            state.roleLens,
                            onWorkMonthSelected = { year, month ->
                                panel.onSelectedDateChange("%04d-%02d-01".format(year, month))
                                onCalendarExpandedChange(true)
                            },
                            modifier = Modifier.height(content.summaryHeight),
                        )
                        Box(
                            Modifier.fillMaxWidth().height(content.calendarHeight),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            CalendarMonthPane(
                                state = state,
                                onSelectDate = onSelectDate,
                                onMoveWeek = onMoveWeek,
                                onMoveMonth = onMoveMonth,
                                onCalendarExpandedChange = onCalendarExpandedChange,
                            )
                        }
                        DaySchedulePane(
                            state = state,
                            appointmentCallbacks = appointmentCallbacks,
                            onRetrySharedSettings = onRetrySharedSettings,
                            onOpenWorkSchedule = onOpenWorkSchedule,
                            onEditDay = onEditDay,
                            onCreateAppointment = onCreateAppointment,
                            onCreateAppointmentAt = onCreateAppointmentAt,
                            onOpenEvent = onOpenEvent,
                            modifier = Modifier.height(content.dayHeight),
                        )
                    }
                } else {
                    // Only the day is shown here; the month pane and day schedule are skipped.
                    CalendarBootstrapStack(state.day)
                }
            }
        }
    }
}

@Composable
private fun calculateCalendarLayout(
    constraints: Constraints,
    state: CalendarDayUiState.Ready,
    calendarFraction: Float,
    dayFraction: Float,
): CalendarBodyLayout {
    // minHeight is subtracted so a nonzero minimum cannot inflate the panes. Coercing to zero
    // keeps the fractions from producing a negative height.
    val availableHeight = (constraints.maxHeight - constraints.minHeight).coerceAtLeast(0)
    // The summary takes 32% of the calendar pane's height, so the two scale together.
    val summaryHeight = paneHeight(availableHeight, calendarFraction) * 0.32f
    val calendarAvailable = paneHeight(availableHeight, calendarFraction)
    // all() is true on an empty list. The isNotEmpty check makes an empty day list count as
    // unbounded and use the animated height.
    val groupsBounded = state.days.isNotEmpty() && state.days.all(calendarGroupBounded)

    val targetCalendarHeight = if (state.calendarExpanded) {
        // Expanded, the pane never shrinks below the drawer plus the spacing and collapsed peek
        // beneath it, however small the fraction is.
        val requiredHeight = CalendarDrawer.Height + VelvitixSpacing.small + CollapsedPeekHeight
        calendarAvailable.coerceAtLeast(requiredHeight)
    } else {
        CollapsedPeekHeight
    }
    // This is called on every pass, even when its value is unused, so the animation keeps its
    // state and does not restart when groupsBounded flips.
    val animatedCalendarHeight = animateDpAsState(
        targetValue = targetCalendarHeight,
        animationSpec = calendarHeightAnimation,
        label = "calendar-pane-height",
    ).value
    return CalendarBodyLayout(
        summaryHeight = summaryHeight,
        calendarHeight = targetCalendarHeight,
        visibleCalendarHeight = if (groupsBounded) targetCalendarHeight else animatedCalendarHeight,
        dayHeight = paneHeight(availableHeight, dayFraction),
    )
}

/**
 * The result has a floor of 120. With 1000 available and fraction 0.4 it gives 400. With 200
 * available it gives 80, which is raised to 120.
 */
private fun paneHeight(availableHeight: Int, fraction: Float): Dp = max(120, (availableHeight * fraction).roundToInt()).dp

/**
 * The easing rises fast and settles slowly, so most of the expand or collapse happens early in the
 * 680 ms.
 */
private val calendarHeightAnimation = tween<Dp>(
    durationMillis = 680,
    easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f),
)
