package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CalendarBlockDatePickerDialog(
    field: CalendarBlockEditorTemporalField,
    isAllDay: Boolean,
    selectedDate: ScheduleDate?,
    minimumDate: ScheduleDate?,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit
) {
    // The date picker works with UTC midnight millis.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = selectedDate
            ?.let { date -> date.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
    )
    // Millis are read back in UTC, matching how they were written. In a zone at UTC-5, UTC
    // midnight would read as 19:00 the previous day and select the wrong date.
    val pendingDate = pickerState.selectedDateMillis?.let { millis ->
        ScheduleDate.fromInstantOrNull(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
    }
    // Confirm stays disabled until a date is picked that is not before minimumDate, so earlier
    // dates never reach onSelect.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (pendingDate != null) {
                        // The null check repeats the enabled condition so pendingDate can be used
                        // as non-null here.
                        onSelect(pendingDate)
                    }
                },
                enabled = pendingDate != null && (
                    minimumDate == null || pendingDate >= minimumDate
                )
            ) {
                Text(text = stringResource(R.string.calendar_block_date_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.calendar_block_date_cancel))
            }
        }
    ) {
        DatePicker(
            state = pickerState,
            title = {
                Text(
                    text = stringResource(
                        when {
                            // The all-day check comes first, so an all-day block never gets a
                            // timed title.
                            isAllDay && field == CalendarBlockEditorTemporalField.START ->
                                R.string.calendar_block_all_day_start
                            isAllDay -> R.string.calendar_block_all_day_end
                            field == CalendarBlockEditorTemporalField.START -> R.string.calendar_block_timed_start
                            else -> R.string.calendar_block_timed_end
                        }
                    ),
                    modifier = Modifier
                        .padding(
                            start = VelvitixSpacing.xxLarge,
                            top = VelvitixSpacing.large
                        )
                        .testTag("calendar-block-picker-title")
                        .semantics { heading() }
                )
            }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CalendarBlockTimePickerDialog(
    field: CalendarBlockEditorTemporalField,
    selectedTime: LocalTime,
    is24Hour: Boolean,
    onSelect: (LocalTime) -> Unit,
    onDismiss: () -> Unit
) {
    // The state is remembered, so later changes to selectedTime or is24Hour do not reset an open
    // picker.
    val timePickerState = rememberTimePickerState(
        initialHour = selectedTime.hour,
        initialMinute = selectedTime.minute,
        is24Hour = is24Hour
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("calendar-block-time-picker"),
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.calendar_block_time_cancel))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSelect(
                        LocalTime.of(
                            timePickerState.hour,
                            timePickerState.minute
                        )
                    )
                }
            ) {
                Text(text = stringResource(R.string.calendar_block_time_confirm))
            }
        },
        title = {
            Text(
                text = if (field == CalendarBlockEditorTemporalField.START) {
                    stringResource(R.string.calendar_block_timed_start)
                } else {
                    stringResource(R.string.calendar_block_timed_end)
                },
                modifier = Modifier
                    .testTag("calendar-block-picker-title")
                    .semantics { heading() }
            )
        },
        text = {
            TimeInput(state = timePickerState)
        }
    )
}

/**
 * All-day blocks are shown in the draft's own zone. Timed blocks are shown in displayZoneId.
 */
private val CalendarBlockEditorUiState.Ready.presentationZoneId: ZoneId
    get() = if (draft.isAllDay) draft.zoneId else displayZoneId

/**
 * An explicit all-day date wins over startsAt. Throws IllegalStateException if neither gives a
 * date.
 */
private fun CalendarBlockEditorDraft.displayStartDate(
    presentationZoneId: ZoneId
): ScheduleDate = checkNotNull(
    allDayStartDate ?: ScheduleDate.fromInstantOrNull(
        startsAt,
        presentationZoneId
    )
)

/**
 * The end is inclusive, so a one-day all-day block has equal start and end dates.
 */
private fun CalendarBlockEditorDraft.displayEndDate(
    presentationZoneId: ZoneId
): ScheduleDate = checkNotNull(
    allDayInclusiveEndDate ?: ScheduleDate.fromInstantOrNull(
        endsAt,
        presentationZoneId
    )
)

/**
 * Throws DateTimeException if year, month or day do not form a valid date.
 */
private fun ScheduleDate.toLocalDate(): LocalDate = LocalDate.of(year, month, day)
