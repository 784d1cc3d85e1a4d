/*
 * Renders the appointment planner from an AppointmentPlannerUiState and reports every user action
 * through AppointmentPlannerScreenCallbacks, keeping no scheduling logic of its own. The outer
 * screen draws the toolbar, shows a spinner, a retry panel or the ready content depending on the
 * state type, and runs a once-a-minute tick loop while the state is Ready. The ready content lays
 * out the week or month of day cells, the duration and start-time rows, the nearest-time search,
 * the selected day's free windows and entries, the result summary and the confirm button. The
 * duration sheet, the time dialog and the help sheet live in local UI flags and hand their choices
 * back through the callbacks.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

import app.velvitix.core.presentation.time.systemTimeOfDayFormat

import java.time.LocalTime
import java.util.Locale

/**
 * The planner: a week strip (or month grid) of days coloured by how busy they are, the chosen
 * day's free windows and entries, the duration, the nearest free time and the start time. Shared
 * by the editor's time choice and by rescheduling, which passes its own title and confirm verb.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppointmentPlannerScreen(
    state: AppointmentPlannerUiState,
    locale: Locale,
    is24Hour: Boolean,
    callbacks: AppointmentPlannerScreenCallbacks,
    titleText: String = AppointmentPlannerCopy.TITLE,
    continueText: String = AppointmentPlannerCopy.CONFIRM_VERB,
) {
    // ready is non-null only for the Ready state; it serves as the tick effect's key, while the
    // when below still matches on state itself.
    val ready = state as? AppointmentPlannerUiState.Ready
    // rememberSaveable keeps the help sheet open across configuration changes, unlike the picker
    // flags in PlannerReadyContent, which use plain remember.
    var showsHelp by rememberSaveable { mutableStateOf(false) }
    // The clock moves on once a minute, so "now", past days and free windows stay current.
    val latestTick = rememberUpdatedState(callbacks.onTick)
    // The key is the Boolean, not the state, so the loop starts when the state first becomes Ready
    // and survives later Ready updates. It is cancelled when the state leaves Ready. Because of
    // rememberUpdatedState, a new onTick lambda takes effect without restarting the loop.
    LaunchedEffect(ready != null) {
        if (ready != null) tickLatest(PLANNER_TICK_MILLIS, latestTick)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("appointment-planner-screen"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Caps the content at 840dp wide, centred by the Box. It pads for the system bars on the
        // sides and top only, so no bottom inset is applied here.
        Column(
            modifier = Modifier
                .widthIn(max = 840.dp)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = VelvitixSpacing.xSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VelvitixToolbarIconButton(
                    iconRes = R.drawable.ic_close,
                    contentDescription = AppointmentPlannerCopy.CLOSE,
                    onClick = callbacks.onClose,
                )
                // weight(1f) gives the title all the space between the two icon buttons, so the
                // centred text sits centred in the row.
                Text(
                    text = titleText,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                VelvitixToolbarIconButton(
                    iconRes = R.drawable.ic_question_circle,
                    contentDescription = AppointmentPlannerCopy.HELP,
                    onClick = { showsHelp = true },
                )
            }
            // Inactive and Loading share the spinner, and LoadFailed replaces the whole body with
            // a retry panel.
            when (state) {
                AppointmentPlannerUiState.Inactive,
                is AppointmentPlannerUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                is AppointmentPlannerUiState.LoadFailed -> PlannerFailure(
                    message = AppointmentPlannerCopy.LOAD_FAILURE_MESSAGE,
                    onRetry = callbacks.onRetryLoad,
                )

                is AppointmentPlannerUiState.Ready -> {
                    // The formatter is rebuilt only when the locale, the 24-hour setting or the
                    // state's zone changes, not on every state emission.
                    val formatter = remember(locale, is24Hour, state.zoneId) {
                        AppointmentPlannerFormatter(locale, state.zoneId, is24Hour, systemTimeOfDayFormat(locale, is24Hour))
                    }
                    PlannerReadyContent(state, formatter, callbacks, continueText)
                }
            }
        }
    }
    if (showsHelp) AppointmentPlannerHelpSheet(onDismiss = { showsHelp = false })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlannerReadyContent(
    state: AppointmentPlannerUiState.Ready,
    formatter: AppointmentPlannerFormatter,
    callbacks: AppointmentPlannerScreenCallbacks,
    continueText: String,
) {
    // A single flag gates every interactive control below, so all input is blocked together. The
    // buttons inside the time dialog are not gated by it.
    val enabled = state.inputEnabled
    // Plain remember means an open picker is not restored if this composable is recreated, for
    // example on a configuration change.
    var showsDurationPicker by remember { mutableStateOf(false) }
    var showsTimePicker by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // A Ready state can still carry a load failure. It is shown inline above the planner with
        // the same retry callback, so the data already loaded stays visible.
        if (state.loadFailed) {
            PlannerFailure(message = AppointmentPlannerCopy.LOAD_FAILED, onRetry = callbacks.onRetryLoad)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sends -1 or +1. Whether a step is a week or a month is decided by the callback; only
            // the icon's label follows isMonthExpanded here.
            IconButton(
                onClick = { callbacks.onStep(-1) },
                enabled = enabled && state.canStepBack,
                modifier = Modifier.testTag("appointment-planner-previous"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_left),
                    contentDescription = if (state.isMonthExpanded) AppointmentPlannerCopy.PREVIOUS_MONTH else AppointmentPlannerCopy.PREVIOUS_WEEK,
                )
            }
            // The month title doubles as the toggle between the week strip and the month grid. Its
            // semantics label describes the toggle action rather than the month.
            TextButton(
                onClick = { callbacks.onSetMonthExpanded(!state.isMonthExpanded) },
                enabled = enabled,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        contentDescription = if (state.isMonthExpanded) AppointmentPlannerCopy.COLLAPSE_MONTH else AppointmentPlannerCopy.EXPAND_MONTH
                    },
            ) {
                Text(formatter.month(state.visibleMonth), style = MaterialTheme.typography.titleMedium)
            }
            IconButton(
                onClick = { callbacks.onStep(1) },
                enabled = enabled && state.canStepForward,
                modifier = Modifier.testTag("appointment-planner-next"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = if (state.isMonthExpanded) AppointmentPlannerCopy.NEXT_MONTH else AppointmentPlannerCopy.NEXT_WEEK,
                )
            }
        }
        // When collapsed, only the row at selectedWeekIndex is drawn. getOrNull plus listOfNotNull
        // turn an out-of-range index into no rows instead of an exception. For example, with 5
        // rows and index 2, only the third week shows.
        val rows = state.monthGrid.rows
        val visibleRows = if (state.isMonthExpanded) rows else listOfNotNull(rows.getOrNull(state.monthGrid.selectedWeekIndex))
        visibleRows.forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
                // Null cells still get a weighted square Box, so the seven columns stay aligned
                // even where no day is drawn.
                week.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                        if (cell != null) {
                            PlannerDayCell(
                                cell = cell,
                                selected = cell.date == state.selectedDate,
                                label = formatter.dayAccessibilityLabel(cell),
                                enabled = enabled,
                                onClick = { callbacks.onSelectDate(cell.date) },
                            )
                        }
                    }
                }
            }
        }

        VelvitixFormCard {
            VelvitixFormValueRow(
                label = AppointmentPlannerCopy.DURATION_LABEL,
                value = AppointmentPlannerCopy.durationTitle(state.durationMinutes),
                enabled = enabled,
                onClick = { showsDurationPicker = true },
                modifier = Modifier.testTag("appointment-planner-duration"),
            )
            VelvitixFormRowDivider()
            // The start time is read from the result, so the value is empty until a result exists.
            VelvitixFormValueRow(
                label = AppointmentPlannerCopy.START_TIME_LABEL,
                value = state.result?.startsAt?.let(formatter::time).orEmpty(),
                enabled = enabled,
                onClick = { showsTimePicker = true },
                modifier = Modifier.testTag("appointment-planner-start-time"),
            )
        }

        // Disabled while a search runs, so repeated taps cannot start overlapping searches; the
        // label switches to the searching text at the same time.
        OutlinedButton(
            onClick = callbacks.onChooseNearestTime,
            enabled = enabled && !state.isSearchingNearestTime,
            modifier = Modifier.fillMaxWidth().testTag("appointment-planner-nearest"),
        ) {
            Icon(painter = painterResource(R.drawable.ic_calendar_badge_clock), contentDescription = null)
            Spacer(Modifier.width(VelvitixSpacing.small))
            Text(if (state.isSearchingNearestTime) AppointmentPlannerCopy.NEAREST_TIME_SEARCHING else AppointmentPlannerCopy.NEAREST_TIME)
        }
        state.nearestMessage?.let { message ->
            Text(
                text = formatter.nearestMessage(message),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("appointment-planner-nearest-message"),
            )
        }

        val day = state.selectedDay
        Text(
            text = formatter.selectedDate(day.date),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // The order of the branches matters. A past day shows the past message even if it has free
        // windows, and a day without data never reaches the ranges check. emptyReason is used only
        // when the ranges are empty, and a null reason shows nothing.
        when {
            day.isPast -> Text(AppointmentPlannerCopy.PAST_DAY)
            !day.hasData -> Text(AppointmentPlannerCopy.NO_DAY_DATA)
            day.ranges.isNotEmpty() -> VelvitixFormCard {
                Text(
                    text = AppointmentPlannerCopy.FREE_WINDOWS_LABEL,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
                )
                // Tapping a free window proposes that window's earliest start, not the time that
                // was tapped. The value column is left blank.
                day.ranges.forEach { range ->
                    VelvitixFormValueRow(
                        label = formatter.range(range),
                        value = "",
                        enabled = enabled,
                        onClick = { callbacks.onSelectStart(range.earliestStart) },
                        modifier = Modifier.testTag(formatter.rangeTag(range)),
                    )
                }
            }
            else -> day.emptyReason?.let { Text(AppointmentPlannerCopy.emptyReasonMessage(it, state.durationMinutes)) }
        }
        if (day.showsScheduleCta) {
            TextButton(onClick = callbacks.onOpenWorkSchedule, enabled = enabled) {
                Icon(
                    painter = painterResource(R.drawable.ic_calendar_badge_clock),
                    contentDescription = null,
                    modifier = Modifier.size(SMALL_ICON_SIZE),
                )
                Spacer(Modifier.width(VelvitixSpacing.small))
                Text(AppointmentPlannerCopy.CONFIGURE_SCHEDULE)
            }
        }
        // Day editing is hidden for past days even when canEditDay is true.
        if (day.canEditDay && !day.isPast) {
            TextButton(onClick = { callbacks.onEditDay(day.date) }, enabled = enabled) {
                Text(AppointmentPlannerCopy.EDIT_DAY)
            }
        }
        if (day.entries.isNotEmpty()) {
            Text(AppointmentPlannerCopy.DAY_ENTRIES_TITLE, style = MaterialTheme.typography.labelLarge)
            VelvitixFormCard {
                // Tapping an existing entry proposes a start at that entry's end, right after it.
                day.entries.forEach { entry ->
                    VelvitixFormValueRow(
                        label = entry.title,
                        value = formatter.timeRange(entry.start, entry.end),
                        enabled = enabled,
                        onClick = { callbacks.onSelectStart(entry.end) },
                        actionLabel = AppointmentPlannerCopy.DAY_ENTRY_HINT,
                    )
                }
            }
        }

        // The summary receives a conflict title only when the result has a conflict, and the
        // footnote below appears only in that case too.
        state.result?.let { result ->
            Text(
                text = AppointmentPlannerCopy.resultTitle(
                    startTime = formatter.time(result.startsAt),
                    endTime = formatter.time(result.endsAt),
                    conflict = result.conflict?.let(AppointmentPlannerCopy::conflictTitle),
                ),
                modifier = Modifier.testTag("appointment-planner-result"),
            )
            result.conflict?.let {
                Text(
                    text = AppointmentPlannerCopy.confirmFootnote(it),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        state.selectionFailure?.let { failure ->
            Text(
                text = when (failure) {
                    AppointmentPlannerSelectionFailure.INVALID_TIME -> AppointmentPlannerCopy.INVALID_TIME
                    AppointmentPlannerSelectionFailure.EDITOR_SESSION_CHANGED -> AppointmentPlannerCopy.EDITOR_SESSION_CHANGED
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Confirm needs a result. Its label joins the verb and the start time with a space, for
        // example the verb followed by "10:30". listOfNotNull drops a missing time, so the label
        // never ends with a stray space.
        Button(
            onClick = callbacks.onConfirm,
            enabled = enabled && state.result != null,
            modifier = Modifier.fillMaxWidth().testTag("appointment-planner-confirm"),
        ) {
            Text(listOfNotNull(continueText, state.result?.startsAt?.let(formatter::time)).joinToString(" "))
        }
    }

    // Choosing a duration closes the sheet before reporting it; dismissing only closes the sheet.
    if (showsDurationPicker) {
        AppointmentDurationPickerSheet(
            selectedDurationMinutes = state.durationMinutes,
            onSelect = {
                showsDurationPicker = false
                callbacks.onChangeDuration(it)
            },
            onDismiss = { showsDurationPicker = false },
        )
    }
    if (showsTimePicker) {
        // The dialog opens at the current result's start converted to the planner's zone, or at
        // 10:00 when there is no result.
        val initial = state.result?.startsAt?.atZone(state.zoneId)?.toLocalTime() ?: LocalTime.of(10, 0)
        // This call sits inside the if block, so the picker state leaves composition when the
        // dialog closes. Each opening starts again from initial.
        val pickerState = rememberTimePickerState(initial.hour, initial.minute, formatter.is24Hour())
        Dialog(onDismissRequest = { showsTimePicker = false }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(28.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(VelvitixSpacing.xLarge)
                    .testTag("appointment-planner-time-picker"),
            ) {
                Text(
                    text = AppointmentPlannerCopy.START_TIME_LABEL,
                    modifier = Modifier.padding(bottom = VelvitixSpacing.large).semantics { heading() },
                )
                TimePicker(state = pickerState)
                Row(modifier = Modifier.align(Alignment.End)) {
                    TextButton(onClick = { showsTimePicker = false }) { Text("Отмена") }
                    // Only the hour and minute are reported, as a LocalTime with zero seconds.
                    TextButton(
                        onClick = {
                            showsTimePicker = false
                            callbacks.onSelectStartTime(LocalTime.of(pickerState.hour, pickerState.minute))
                        },
                    ) { Text("Готово") }
                }
            }
        }
    }
}

/**
 * One day of the strip: today is outlined, the selected day filled, and a working day's tile is
 * tinted by how much of it is already taken.
 */
@Composable
private fun PlannerDayCell(
    cell: AppointmentPlannerDayCellUiModel,
    selected: Boolean,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A null fraction means the tile gets no busyness tint, and values outside 0..1 are clamped.
    val fill = cell.fillFraction?.toFloat()?.coerceIn(0f, 1f)
    val background = when {
        selected -> colors.primary
        // Alpha grows linearly with how full the day is. It is 0.12 when empty, 0.27 when half
        // full (0.12 + 0.3 × 0.5) and 0.42 when fully taken. Selection takes precedence over the
        // tint.
        cell.showsTile && fill != null -> colors.primary.copy(alpha = 0.12f + 0.3f * fill)
        // A tile with no fraction falls back to the container colour, and non-tile days use
        // surfaceVariant.
        cell.showsTile -> colors.primaryContainer
        else -> colors.surfaceVariant
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label }
            .testTag("appointment-planner-day-${cell.date.year}-${cell.date.month}-${cell.date.day}"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = cell.date.day.toString(),
            color = when {
                selected -> colors.onPrimary
                cell.isPast -> colors.outline
                else -> colors.onSurface
            },
            fontWeight = if (cell.isToday) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Used both for the full-screen load failure and for the inline failure inside the ready content;
 * the button always calls onRetry.
 */
@Composable
private fun PlannerFailure(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.xLarge)
            .testTag("appointment-planner-load-failure"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = message, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text(AppointmentPlannerCopy.RETRY) }
    }
}

/**
 * Interval between ticks of the loop started in AppointmentPlannerScreen.
 */
private const val PLANNER_TICK_MILLIS = 60_000L
private val SMALL_ICON_SIZE = 18.dp
