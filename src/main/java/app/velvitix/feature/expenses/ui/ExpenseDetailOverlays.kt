/*
 * Renders the modal dialog that the Ready state's overlay selects for the expense detail screen: a
 * date or time picker while a correction is being edited, a confirmation before cancelling the
 * expense, or an acknowledgement after a failed mutation. ExpenseDetailOverlayContent is the
 * dispatcher. It turns the draft's occurredAt instant into a local date or time in state.zoneId
 * and hands the user's choices back through callbacks, so the dialogs hold no expense data of
 * their own. Dismissals go to the caller's onDismiss, and the caller is left to change the
 * overlay.
 */
package app.velvitix.feature.expenses.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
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
import app.velvitix.core.designsystem.VelvitixSpacing
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun ExpenseDetailOverlayContent(
    state: ExpenseDetailUiState.Ready,
    is24Hour: Boolean,
    onSelectDate: (LocalDate) -> Unit,
    onSelectTime: (LocalTime) -> Unit,
    onConfirmCancellation: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Binding the overlay to a local val lets the is-branches smart-cast it and read picker, draft
    // and failure.
    when (val overlay = state.overlay) {
        ExpenseDetailOverlay.None -> Unit
        is ExpenseDetailOverlay.CorrectionEditor -> when (overlay.picker) {
            // An editor overlay with no picker open shows no dialog from here.
            ExpenseCorrectionPicker.NONE -> Unit
            // The instant is resolved in state.zoneId. An instant shortly after midnight UTC can
            // therefore show as the previous day in a zone behind UTC.
            ExpenseCorrectionPicker.DATE -> ExpenseDatePickerDialog(
                selectedDate = overlay.draft.occurredAt.atZone(state.zoneId).toLocalDate(),
                onSelect = onSelectDate,
                onDismiss = onDismiss,
            )
            ExpenseCorrectionPicker.TIME -> ExpenseTimePickerDialog(
                selectedTime = overlay.draft.occurredAt.atZone(state.zoneId).toLocalTime(),
                is24Hour = is24Hour,
                onSelect = onSelectTime,
                onDismiss = onDismiss,
            )
        }
        // The whole state is passed so the dialog can work out for itself whether confirming is
        // allowed and whether a save is in progress.
        ExpenseDetailOverlay.CancellationConfirmation -> ExpenseCancellationDialog(
            state = state,
            onConfirm = onConfirmCancellation,
            onDismiss = onDismiss,
        )
        is ExpenseDetailOverlay.MutationFailure -> ExpenseMutationFailureDialog(
            failure = overlay.failure,
            onDismiss = onDismiss,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpenseDatePickerDialog(
    selectedDate: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    titleRes: Int = R.string.expense_correction_date_label,
    confirmRes: Int = R.string.expense_correction_picker_confirm,
    dismissRes: Int = R.string.expense_correction_cancel,
) {
    // The year range is widened to include the selected year so the initial date is always
    // selectable. A year of 1850 gives 1850..2200, and 2024 keeps 1900..2200.
    val state = rememberDatePickerState(
        initialSelectedDate = selectedDate,
        yearRange = min(1900, selectedDate.year)..max(2200, selectedDate.year),
    )
    // This is read on each recomposition. It is null when the picker has no selection, and in that
    // case the confirm button is disabled and its click does nothing.
    val selected = state.getSelectedDate()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { selected?.let(onSelect) },
                enabled = selected != null,
            ) {
                Text(stringResource(confirmRes))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(dismissRes)) } },
    ) {
        DatePicker(
            state = state,
            title = {
                Text(
                    text = stringResource(titleRes),
                    modifier = Modifier.padding(
                        start = VelvitixSpacing.xxLarge,
                        top = VelvitixSpacing.large,
                    ),
                )
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpenseTimePickerDialog(
    selectedTime: LocalTime,
    is24Hour: Boolean,
    onSelect: (LocalTime) -> Unit,
    onDismiss: () -> Unit,
    titleRes: Int = R.string.expense_correction_time_label,
    confirmRes: Int = R.string.expense_correction_picker_confirm,
    dismissRes: Int = R.string.expense_correction_cancel,
) {
    // Only the hour and minute seed the picker. Seconds and nanoseconds of the original time are
    // lost, so 14:05:37 comes back as 14:05 when confirmed.
    val state = rememberTimePickerState(
        initialHour = selectedTime.hour,
        initialMinute = selectedTime.minute,
        is24Hour = is24Hour,
    )
    // The title is marked as a heading so accessibility services announce it as one.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(titleRes), modifier = Modifier.semantics { heading() }) },
        text = { TimeInput(state = state) },
        confirmButton = {
            TextButton(
                onClick = { onSelect(LocalTime.of(state.hour, state.minute)) },
            ) {
                Text(stringResource(confirmRes))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(dismissRes)) } },
    )
}

@Composable
private fun ExpenseCancellationDialog(
    state: ExpenseDetailUiState.Ready,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // While a save is running, the confirm action shows as busy and outside dismissal is ignored,
    // so the dialog cannot be closed mid-save.
    val saving = state.operation == ExpenseDetailOperation.SAVING
    // Confirming needs three things at once: a fresh read, no operation in progress, and an
    // expense that is not already voided. If any of them is false, the destructive button is
    // disabled.
    val canConfirm = state.isReadFresh && state.operation == ExpenseDetailOperation.IDLE &&
        !state.item.current.isVoided
    // The test tags on the dialog and its confirm action let UI tests find them.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.expense_cancel_dialog_title),
        message = stringResource(R.string.expense_cancel_dialog_message),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.expense_cancel_dialog_confirm),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                enabled = canConfirm,
                isBusy = saving,
                testTag = "expense-cancellation-confirm",
                onClick = onConfirm,
            ),
        ),
        onDismiss = { if (!saving) onDismiss() },
        modifier = Modifier.testTag("expense-cancellation-dialog"),
    )
}

@Composable
private fun ExpenseMutationFailureDialog(
    failure: ExpenseDetailMutationFailure,
    onDismiss: () -> Unit,
) {
    // This dialog has only an acknowledge button, and it dismisses through the same callback as
    // tapping outside.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.expense_mutation_failure_title)) },
        text = {
            Text(
                stringResource(
                    if (failure == ExpenseDetailMutationFailure.SAVE_FAILED) {
                        R.string.expense_mutation_failure_cancel_message
                    } else {
                        R.string.expense_mutation_failure_changed_message
                    },
                ),
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.expense_mutation_failure_acknowledge)) } },
        modifier = Modifier.testTag("expense-mutation-failure-dialog"),
    )
}
