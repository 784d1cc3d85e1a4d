package app.velvitix.feature.scheduling.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.domain.scheduling.ScheduleDate

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Opens the date or time picker for the start or end field, and passes each choice back tagged
 * with that field.
 */
@Composable
private fun CalendarBlockEditorPickerDialog(
    picker: CalendarBlockEditorPicker,
    draft: CalendarBlockEditorDraft,
    displayZoneId: ZoneId,
    is24Hour: Boolean,
    onSelectDate: (CalendarBlockEditorTemporalField, ScheduleDate) -> Unit,
    onSelectTime: (CalendarBlockEditorTemporalField, LocalTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // All-day blocks are edited in their own zone rather than the display zone.
    val editorZoneId = if (draft.isAllDay) draft.zoneId else displayZoneId
    when (picker) {
        CalendarBlockEditorPicker.START_DATE,
        CalendarBlockEditorPicker.END_DATE -> {
            val field = picker.field
            val selectedDate =
                if (field == CalendarBlockEditorTemporalField.START) {
                    draft.displayStartDate(editorZoneId)
                } else {
                    draft.displayEndDate(editorZoneId)
                }
            // Only the end picker is bounded, by the start day in the same zone, so an end date
            // cannot be picked before the start.
            val earliestDate =
                if (field == CalendarBlockEditorTemporalField.END) {
                    draft.displayStartDate(editorZoneId)
                } else {
                    null
                }
            // Remembered per field and callback so the dialog gets a stable lambda across
            // recompositions.
            val selectDate =
                remember(field, onSelectDate) {
                    { selectedDate: ScheduleDate ->
                        onSelectDate(field, selectedDate)
                    }
                }
            CalendarBlockDatePickerDialog(
                field = field,
                isAllDay = draft.isAllDay,
                selectedDate = selectedDate,
                earliestDate = earliestDate,
                onSelect = selectDate,
                onDismiss = onDismiss,
            )
        }

        CalendarBlockEditorPicker.START_TIME,
        CalendarBlockEditorPicker.END_TIME -> {
            val field = picker.field
            // The initial time is read in the same zone the date pickers use, so the date and time
            // shown agree.
            val currentTime =
                (if (field == CalendarBlockEditorTemporalField.START) draft.startsAt else draft.endsAt)
                    .atZone(editorZoneId)
                    .toLocalTime()
            val selectTime =
                remember(field, onSelectTime) {
                    { selectedTime: LocalTime ->
                        onSelectTime(field, selectedTime)
                    }
                }
            CalendarBlockTimePickerDialog(
                field = field,
                initialTime = currentTime,
                is24Hour = is24Hour,
                onSelect = selectTime,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
private fun CalendarBlockDatePickerDialog(
    field: CalendarBlockEditorTemporalField,
    isAllDay: Boolean,
    selectedDate: ScheduleDate,
    earliestDate: ScheduleDate?,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker works in UTC midnight millis, so dates are converted at UTC to keep the chosen
    // day from shifting.
    val selectedLocalDate = selectedDate.toLocalDate()
    val earliestLocalDate = earliestDate?.toLocalDate()
    // Keyed on earliestDate alone, since earliestLocalDate is derived from it.
    val selectableDates =
        remember(earliestDate) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val candidateDate =
                        Instant
                            .ofEpochMilli(utcTimeMillis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                    // Compares calendar days rather than instants, so every day on or after the
                    // earliest day is selectable.
                    return earliestLocalDate == null || candidateDate >= earliestLocalDate
                }

                /**
                 * Keeps years before the earliest date's year out of the year list; with no
                 * earliest date every year is allowed.
                 */
                override fun isSelectableYear(year: Int): Boolean = earliestDate == null || year >= earliestDate.year
            }
        }
    // The year range is widened to include the selected and earliest years, so an out-of-range
    // date stays reachable. For example, a selected year of 1850 gives 1850..2200. When there is
    // no earliest date, the MAX_VALUE and MIN_VALUE defaults never win the min or max.
    val dateState =
        rememberDatePickerState(
            initialSelectedDateMillis =
                selectedLocalDate
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant()
                    .toEpochMilli(),
            yearRange =
                IntRange(
                    minOf(1900, selectedDate.year, earliestDate?.year ?: Int.MAX_VALUE),
                    maxOf(2200, selectedDate.year, earliestDate?.year ?: Int.MIN_VALUE),
                ),
            selectableDates = selectableDates,
        )
    // The picker reports the chosen day as UTC midnight millis.
    val pickedDate =
        dateState.selectedDateMillis?.let { selectedMillis ->
            val pickedLocalDate =
                Instant
                    .ofEpochMilli(selectedMillis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
            // Yields null when the day cannot be built as a ScheduleDate, and confirm is then
            // disabled.
            ScheduleDate.createOrNull(
                pickedLocalDate.year,
                pickedLocalDate.monthValue,
                pickedLocalDate.dayOfMonth,
            )
        }
    // The initial selection is not checked against selectableDates, so confirm repeats the
    // earliest-date check. This keeps an end date already before the start from being confirmed
    // unchanged.
    DatePickerDialog(
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_DATE_PICKER),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { pickedDate?.let(onSelect) },
                enabled =
                    pickedDate != null &&
                        (earliestDate == null || pickedDate.toLocalDate() >= earliestDate.toLocalDate()),
            ) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.calendar_block_cancel_action))
            }
        },
    ) {
        DatePicker(state = dateState)
    }
}

/**
 * Lists the conflicting items and lets the user save anyway or cancel. Confirming does not clear
 * the conflicts.
 */
@Composable
private fun CalendarBlockConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the first five conflicts are listed; the rest are summarised as a count.
    val visibleDescriptions = descriptions.take(5)
    // For example, 8 conflicts show 5 lines plus a remainder for 3. An empty list gives an empty
    // description.
    val hiddenCount = descriptions.size - visibleDescriptions.size
    VelvitixConfirmationDialog(
        title = stringResource(R.string.calendar_block_conflict_title),
        description =
            buildString {
                append(visibleDescriptions.joinToString("\n"))
                if (hiddenCount > 0) {
                    append('\n')
                    append(
                        stringResource(
                            R.string.calendar_block_conflict_remainder,
                            hiddenCount,
                        ),
                    )
                }
            },
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_CONFLICT_DIALOG),
        actions =
            listOf(
                VelvitixConfirmationDialogAction(
                    label = stringResource(R.string.calendar_block_conflict_save_anyway),
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    onClick = onConfirm,
                    testTag = TEST_TAG_CALENDAR_BLOCK_CONFLICT_CONFIRM,
                ),
                VelvitixConfirmationDialogAction(
                    label = stringResource(R.string.calendar_block_cancel_action),
                    style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                    onClick = onDismiss,
                    testTag = TEST_TAG_CALENDAR_BLOCK_CONFLICT_CANCEL,
                ),
            ),
    )
}

@Composable
private fun CalendarBlockDeleteDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.calendar_block_delete_title)) },
        text = { Text(stringResource(R.string.calendar_block_delete_body)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.calendar_block_action_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.calendar_block_cancel_action))
            }
        },
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_DELETE_DIALOG),
    )
}

/**
 * These tags are how UI tests find the dialogs, so changing a value breaks those lookups.
 */
const val TEST_TAG_CALENDAR_BLOCK_DATE_PICKER = "calendar-block-date-picker"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_DIALOG = "calendar-block-conflict-warning"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_CONFIRM = "calendar-block-conflict-confirm"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_CANCEL = "calendar-block-conflict-cancel"

const val TEST_TAG_CALENDAR_BLOCK_DELETE_DIALOG = "calendar-block-delete-confirmation"
