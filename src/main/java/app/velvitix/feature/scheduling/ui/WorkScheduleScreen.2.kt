package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.util.Locale
import java.util.UUID

// Editor screen: lays out the top bar and the form, and shows the date picker,
// the time picker and the conflict dialog on top of it.
@Composable
fun WorkScheduleEditorScreen(
    state: WorkScheduleEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onEffectiveDateChange: (ScheduleDate) -> Unit,
    onDayEnabledChange: (ScheduleWeekday, Boolean) -> Unit,
    onIntervalStartChange: (ScheduleWeekday, UUID, Int) -> Unit,
    onIntervalEndChange: (ScheduleWeekday, UUID, Int) -> Unit,
    onRequestMakeEndEditable: (ScheduleWeekday, UUID) -> Unit,
    onAddInterval: (ScheduleWeekday) -> Unit,
    onDeleteInterval: (ScheduleWeekday, UUID) -> Unit,
    onSave: () -> Unit,
    onConfirmConflicts: () -> Unit,
    onDismissConflicts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val readyState = state as? WorkScheduleEditorUiState.Ready
    var isDatePickerOpen by rememberSaveable { mutableStateOf(false) }
    // Selection is kept as a weekday rawValue and an interval id string so rememberSaveable can
    // restore it. It is looked up against the current draft on every recomposition rather than
    // holding the interval itself.
    var selectedIntervalDay by rememberSaveable { mutableStateOf<Int?>(null) }
    var selectedIntervalId by rememberSaveable { mutableStateOf<String?>(null) }
    var isEditingEnd by rememberSaveable { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("work-schedule-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 760dp and centred by the Box. Only the top and side insets are
        // padded, so the form can reach the bottom edge.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar is shown in every state. Save stays disabled unless the state is Ready
            // with canSave.
            WorkScheduleEditorTopBar(
                canSave = readyState?.canSave == true,
                isSaving = readyState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )
            when (state) {
                WorkScheduleEditorUiState.Loading -> WorkScheduleLoadingState(
                    testTag = "work-schedule-editor-loading",
                )

                is WorkScheduleEditorUiState.Ready -> WorkScheduleEditorForm(
                    state = state,
                    locale = locale,
                    is24HourClock = is24Hour,
                    onEffectiveDateClick = { isDatePickerOpen = true },
                    onDayEnabledChange = onDayEnabledChange,
                    onIntervalTimeClick = { day, intervalId, isEnd ->
                        selectedIntervalDay = day.rawValue
                        selectedIntervalId = intervalId.toString()
                        isEditingEnd = isEnd
                    },
                    onRequestMakeEndEditable = onRequestMakeEndEditable,
                    onAddBreak = onAddInterval,
                    onDeleteBreak = onDeleteInterval,
                )

                is WorkScheduleEditorUiState.Error -> WorkScheduleErrorState(
                    message = state.detail,
                    onRetry = onRetryLoad,
                    testTag = "work-schedule-editor-error",
                )
            }
        }
    }

    // The open flag is not reset when the state leaves Ready or editing is disallowed, so the
    // picker reappears once both hold again.
    if (readyState != null && isDatePickerOpen && readyState.allowsEffectiveDateEditing) {
        WorkScheduleDatePickerDialog(
            selectedDate = readyState.draft.effectiveFrom,
            minimumDate = readyState.earliestEffectiveDate,
            onDateChange = {
                onEffectiveDateChange(it)
                isDatePickerOpen = false
            },
            onDismiss = { isDatePickerOpen = false },
        )
    }

    // The time picker shows only while the saved selection resolves in the current Ready state. A
    // null selection, or a state other than Ready, yields no dialog.
    val selectedTimePicker = readyState?.let {
        timePickerTarget(
            state = it,
            selectedDay = selectedIntervalDay,
            selectedIntervalId = selectedIntervalId,
        )
    }
    selectedTimePicker?.let { timePicker ->
        val minuteOfDay = if (isEditingEnd) {
            timePicker.interval.endMinute
        } else {
            timePicker.interval.startMinute
        }
        // Only values in 0..1439 open the picker. A value such as 1440 shows no dialog, and the
        // selection stays set until it is cleared.
        if (minuteOfDay in MINUTE_OF_DAY_RANGE) {
            WorkScheduleTimePickerDialog(
                initialMinuteOfDay = minuteOfDay,
                isEndTime = isEditingEnd,
                is24HourClock = is24Hour,
                onMinuteOfDayChange = { newMinuteOfDay ->
                    if (isEditingEnd) {
                        onIntervalEndChange(timePicker.weekday, timePicker.intervalId, newMinuteOfDay)
                    } else {
                        onIntervalStartChange(timePicker.weekday, timePicker.intervalId, newMinuteOfDay)
                    }
                    selectedIntervalDay = null
                    selectedIntervalId = null
                },
                onDismiss = {
                    selectedIntervalDay = null
                    selectedIntervalId = null
                },
            )
        }
    }

    // This dialog is driven by the state alone. Closing it depends on the callbacks emptying
    // conflictDescriptions.
    if (readyState != null && readyState.conflictDescriptions.isNotEmpty()) {
        WorkScheduleConflictDialog(
            descriptions = readyState.conflictDescriptions,
            onConfirm = onConfirmConflicts,
            onDismiss = onDismissConflicts,
        )
    }
}

private val EDITOR_MAX_WIDTH: Dp = 760.dp
/**
 * 0 until 24 * 60 covers 0..1439, one value per minute of the day.
 */
private val MINUTE_OF_DAY_RANGE: IntRange = 0 until 24 * 60
