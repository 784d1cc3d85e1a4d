/*
 * Three Compose dialogs for the client editor: one confirms discarding edits, one warns about
 * possible duplicate clients before saving, and one picks a birthday within given bounds. Each
 * reports the user's choice only through its callbacks, and the caller decides when each dialog is
 * shown or hidden. The duplicate dialog flattens its matches into one scrollable text block. The
 * birthday dialog pairs a date picker state with a filter on selectable dates and enables confirm
 * only for a chosen date inside the bounds.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.getSelectedDate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
internal fun ClientDiscardDialog(
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Dismissing by tapping outside or pressing back goes to onCancel, so only the destructive
    // action calls onConfirm; the test tags give the dialog and its action stable lookup keys.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.client_editor_discard_title),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.client_editor_discard_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                onClick = onConfirm,
                testTag = "client-editor-discard-confirm"
            )
        ),
        onDismiss = onCancel,
        modifier = Modifier.testTag("client-editor-discard-dialog"),
        message = stringResource(R.string.client_editor_discard_message)
    )
}

@Composable
internal fun ClientDuplicateDialog(
    mode: ClientEditorMode,
    matches: List<ClientEditorDuplicateUiModel>,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    val duplicatesListText = stringResource(R.string.client_editor_duplicate_intro)
    val archivedLabel = stringResource(R.string.client_editor_duplicate_archived)
    // Two matches, Ann with phone 555 and archived, and Bob with no phone, give the intro, a blank
    // line, "• Ann · 555 · <archived label>", a newline, and "• Bob".
    val duplicatesTextContent = buildString {
        append(duplicatesListText)
        append("\n\n")
        matches.forEachIndexed { index, duplicate ->
            if (index > 0) appendLine()
            append("• ")
            append(
                buildList {
                    add(duplicate.name)
                    // A null phone is left out of the list, so no empty part appears between
                    // separators.
                    duplicate.phone?.let(::add)
                    if (duplicate.isArchived) add(archivedLabel)
                }.joinToString(separator = " · ")
            )
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = stringResource(
                        if (mode == ClientEditorMode.Create) {
                            R.string.client_editor_create_anyway
                        } else {
                            R.string.client_editor_save_anyway
                        }
                    )
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(text = stringResource(R.string.client_editor_cancel_action))
            }
        },
        title = { Text(text = stringResource(R.string.client_editor_duplicate_title)) },
        text = {
            Text(
                text = duplicatesTextContent,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClientBirthdayDialog(
    birthday: LocalDate?,
    minimumBirthday: LocalDate,
    maximumBirthday: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onDismiss: () -> Unit
) {
    // The year range is widened so that a stored birthday outside the bounds can still be shown.
    val minimumYear = minOf(minimumBirthday.year, birthday?.year ?: minimumBirthday.year)
    // With bounds 1920 to 2010 and a stored birthday in 1905, the year range becomes 1905 to 2010.
    val maximumYear = maxOf(maximumBirthday.year, birthday?.year ?: maximumBirthday.year)
    // Keyed on the bounds, the filter object is rebuilt only when a bound changes.
    val selectableDates = remember(minimumBirthday, maximumBirthday) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // The picker's millis count from UTC midnight, so converting in UTC keeps the same
                // calendar day.
                val date = Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
                return date >= minimumBirthday && date <= maximumBirthday
            }

            override fun isSelectableYear(year: Int): Boolean {
                // Years outside the bounds stay disabled, even though the year range was widened.
                return year >= minimumBirthday.year && year <= maximumBirthday.year
            }
        }
    }
    val state = rememberDatePickerState(
        initialSelectedDate = birthday,
        yearRange = minimumYear..maximumYear,
        selectableDates = selectableDates
    )
    val selectedDate = state.getSelectedDate()
    // A stored birthday outside the bounds is preselected but cannot be confirmed; with 1905
    // against a minimum in 1920, confirm stays disabled until the user picks a date in range.
    val canConfirm = selectedDate != null && selectedDate in minimumBirthday..maximumBirthday
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canConfirm,
                onClick = {
                    selectedDate?.let(onSelect)
                }
            ) {
                Text(text = stringResource(R.string.client_editor_date_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.client_editor_cancel_action))
            }
        }
    ) {
        DatePicker(
            state = state,
            title = {
                Text(
                    text = stringResource(R.string.client_editor_birthday_label),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)
                )
            }
        )
    }
}
