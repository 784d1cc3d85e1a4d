/*
 * Shows a Material 3 date picker dialog that starts on a given date and reports the user's choice.
 * The chosen date is read from the picker state on each recomposition. Confirming passes that date
 * to onSelect, and dismissing or cancelling calls onDismiss. Nothing here hides the dialog, so the
 * caller decides when it stops showing.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvitix.core.designsystem.VelvitixSpacing
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientPackageEditorDatePickerDialog(
    title: String,
    selectedDate: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
)
{
    // The year range always contains the selected year: a date in 1850 gives 1850..2200, one in
    // 2250 gives 1900..2250, and any other year gives 1900..2200.
    val state = rememberDatePickerState(
        initialSelectedDate = selectedDate,
        yearRange = IntRange(
            minOf(1_900, selectedDate.year),
            maxOf(2_200, selectedDate.year),
        ),
    )
    // This is null while no date is selected, which disables the confirm button below.
    val selected = state.getSelectedDate()

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(selected, onSelect) { { selected?.let(onSelect) } },
                enabled = selected != null,
            )
            {
                PackageEditorDateConfirmAction()
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            )
            {
                PackageEditorCancelAction()
            }
        },
        modifier = Modifier.testTag("package-editor-date-picker"),
    )
    {
        DatePicker(
            state = state,
            title = {
                Text(
                    text = title,
                    modifier = Modifier.padding(
                        start = VelvitixSpacing.xxLarge,
                        top = VelvitixSpacing.large,
                    ),
                )
            },
        )
    }
}
