package app.velvitix.feature.scheduling.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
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
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.domain.scheduling.ScheduleDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkScheduleDatePickerDialog(
    open: Boolean,
    selectedDate: ScheduleDate?,
    minimumDate: ScheduleDate,
    onDismiss: () -> Unit,
    onSelect: (ScheduleDate) -> Unit,
) {
    // Returning while closed drops the picker state, so each reopening starts again from
    // selectedDate instead of the last unconfirmed pick.
    if (!open) return
    // With no selection this falls back to today, which may be before minimumDate; the confirm
    // button then stays disabled until a later day is picked.
    val initialDate = selectedDate ?: ScheduleDate.today()
    val minimumMillis = minimumDate.toUtcEpochMillis()
    val pickerState =
        rememberDatePickerState(
            initialSelectedDateMillis = initialDate.toUtcEpochMillis(),
            selectableDates =
                object : SelectableDates {
                    // The picker passes each day as UTC midnight millis and minimumMillis is the
                    // minimum date's UTC midnight, so the minimum day itself stays selectable and
                    // only earlier days are greyed out.
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                        utcTimeMillis >= minimumMillis
                },
        )
    val pickedDate = pickerState.selectedDateMillis?.let(ScheduleDate::fromUtcEpochMillis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Only a picked date on or after the minimum date can be confirmed.
            TextButton(
                onClick = {
                    if (pickedDate != null) {
                        onSelect(pickedDate)
                    }
                },
                enabled = pickedDate != null && pickedDate >= minimumDate,
            ) {
                Text(stringResource(R.string.work_schedule_editor_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.work_schedule_editor_cancel))
            }
        },
        content = {
            DatePicker(
                state = pickerState,
                title = {
                    Text(stringResource(R.string.work_schedule_editor_date_title))
                },
                showModeToggle = false,
            )
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkScheduleTimePickerDialog(
    selectedMinute: Int,
    isEnd: Boolean,
    is24Hour: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // selectedMinute counts minutes since midnight, e.g. 570 opens the input at 9:30.
    val timeState =
        rememberTimePickerState(
            initialHour = selectedMinute / 60,
            initialMinute = selectedMinute % 60,
            is24Hour = is24Hour,
        )
    AlertDialog(
        modifier = Modifier.testTag("work-schedule-time-picker"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSelect(timeState.hour * 60 + timeState.minute) },
            ) {
                Text(stringResource(R.string.work_schedule_editor_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.work_schedule_editor_cancel))
            }
        },
        title = {
            Text(
                text =
                    stringResource(
                        if (isEnd) {
                            R.string.work_schedule_editor_interval_end
                        } else {
                            R.string.work_schedule_editor_interval_start
                        },
                    ),
                modifier = Modifier.semantics { heading() },
            )
        },
        text = { TimeInput(state = timeState) },
    )
}

@Composable
fun WorkScheduleConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With 8 conflicts the first 5 are listed and a remainder line reports the other 3; an empty
    // list yields an empty message and no remainder line.
    val visibleConflicts = descriptions.take(WorkScheduleConflictVisibleRows)
    val remaining = descriptions.size - visibleConflicts.size
    val message =
        buildString {
            append(visibleConflicts.joinToString("\n"))
            if (remaining > 0) {
                append('\n')
                append(stringResource(R.string.work_schedule_conflict_remainder, remaining))
            }
        }
    // Cancelling and dismissing the dialog both call onDismiss, so only the destructive action
    // leads to onConfirm.
    VelvitixConfirmationDialog(
        stringResource(R.string.work_schedule_conflict_title),
        listOf(
            VelvitixConfirmationDialogAction(
                label = stringResource(R.string.work_schedule_conflict_save_anyway),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "work-schedule-conflict-confirm",
                onClick = onConfirm,
            ),
            VelvitixConfirmationDialogAction(
                label = stringResource(R.string.work_schedule_conflict_cancel),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = "work-schedule-conflict-cancel",
                onClick = onDismiss,
            ),
        ),
        onDismiss,
        Modifier.testTag("work-schedule-conflict-warning"),
        message,
    )
}

/**
 * Caps the listed conflicts so a long list does not stretch the dialog.
 */
private const val WorkScheduleConflictVisibleRows = 5
