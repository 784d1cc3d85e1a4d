/*
 * Shows the payment editor's temporary overlays: a date picker dialog, a time picker dialog and a
 * bottom sheet for choosing a payment context, all driven by a ready UI state.
 * PaymentEditorOverlayContent switches on state.overlay. For the date and time pickers it finds
 * the starting value by converting the draft's occurredAt instant into state.zoneId, so they show
 * local wall-clock values. Picked values go back only through the callbacks, and selecting never
 * calls onDismiss here. Closing an overlay after a choice therefore depends on the caller updating
 * state.overlay, while Cancel and outside dismissals go through onDismiss.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.accounting.domain.PaymentContextOption
import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import java.time.LocalDate
import java.time.LocalTime

@Composable
fun PaymentEditorOverlayContent(
    state: PaymentEditorUiState.Ready,
    formatter: PaymentEditorFormatter,
    is24Hour: Boolean,
    onSelectDate: (LocalDate) -> Unit,
    onSelectTime: (LocalTime) -> Unit,
    onSelectContext: (PaymentContextOptionId?) -> Unit,
    onDismiss: () -> Unit,
) {
    when (state.overlay) {
        PaymentEditorOverlay.None ->
            Unit

        PaymentEditorOverlay.DatePicker -> {
            // The conversion uses state.zoneId, so the day shown is the local day for that zone.
            // An instant late in the UTC day can fall on the next calendar day in a zone ahead of
            // UTC.
            val initialDate = state.draft.occurredAt.atZone(state.zoneId).toLocalDate()
            PaymentDatePickerDialog(
                initialDate = initialDate,
                onSelect = onSelectDate,
                onDismiss = onDismiss,
            )
        }

        PaymentEditorOverlay.TimePicker -> {
            val initialTime = state.draft.occurredAt.atZone(state.zoneId).toLocalTime()
            PaymentTimePickerDialog(
                initialTime = initialTime,
                is24Hour = is24Hour,
                onSelect = onSelectTime,
                onDismiss = onDismiss,
            )
        }

        PaymentEditorOverlay.ContextPicker ->
            PaymentContextPickerSheet(
                options = state.content?.paymentContextOptions.orEmpty(),
                selectedId = state.draft.selectedContextId,
                formatter = formatter,
                onSelect = onSelectContext,
                onDismiss = onDismiss,
            )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentDatePickerDialog(
    initialDate: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The year range always includes initialDate.year. The default span 1900..2200 widens when the
    // draft's year is outside it, so a year of 1850 gives 1850..2200 and the picker can still show
    // its initial selection.
    val pickerState = rememberDatePickerState(
        initialSelectedDate = initialDate,
        yearRange = minOf(1_900, initialDate.year)..maxOf(2_200, initialDate.year),
    )
    // This is read during composition, so the confirm button's enabled flag and click handler
    // recompose whenever the user picks or clears a date. OK stays disabled while nothing is
    // selected.
    val selectedDate = pickerState.getSelectedDate()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { selectedDate?.let(onSelect) },
                enabled = selectedDate != null,
            ) {
                Text(text = stringResource(id = android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(id = android.R.string.cancel))
            }
        },
    ) {
        DatePicker(
            state = pickerState,
            title = {
                Text(text = stringResource(id = R.string.payment_editor_paid_at_label))
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentTimePickerDialog(
    initialTime: LocalTime,
    is24Hour: Boolean,
    onSelect: (LocalTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker state is remembered, so the initial hour, minute and is24Hour are taken only when
    // the dialog first composes. A new initialTime passed while the dialog is open does not reset
    // what the user has typed.
    val timeState = rememberTimePickerState(
        initialHour = initialTime.hour,
        initialMinute = initialTime.minute,
        is24Hour = is24Hour,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSelect(
                        LocalTime.of(timeState.hour, timeState.minute),
                    )
                },
            ) {
                Text(text = stringResource(id = android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(id = android.R.string.cancel))
            }
        },
        title = {
            Text(text = stringResource(id = R.string.payment_editor_time_label))
        },
        text = {
            TimeInput(state = timeState)
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentContextPickerSheet(
    options: List<PaymentContextOption>,
    selectedId: PaymentContextOptionId?,
    formatter: PaymentEditorFormatter,
    onSelect: (PaymentContextOptionId?) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("payment-context-options"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = VelvitixSpacing.large,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) pushes the Cancel button to the trailing edge. The heading semantics
                // let screen readers jump to this title.
                Text(
                    text = stringResource(id = R.string.payment_editor_context_section),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                TextButton(onClick = onDismiss) {
                    Text(text = stringResource(id = android.R.string.cancel))
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // selectableGroup makes accessibility services treat the rows as one radio set, so
            // only one can be read as selected.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                contentPadding = PaddingValues(
                    horizontal = 0.dp,
                    vertical = VelvitixSpacing.small,
                ),
            ) {
                // The "none" row is always first and is selected when selectedId is null, and
                // tapping it sends null to clear the context. Keys in a lazy list must be unique,
                // so no option.id.value may equal "none".
                item(key = "none") {
                    PaymentContextOptionRow(
                        title = stringResource(id = R.string.payment_editor_context_none),
                        selected = selectedId == null,
                        testTag = "payment-context-option-none",
                        onClick = { onSelect(null) },
                    )
                }
                // Rows are keyed by id value so they keep their identity if the list reorders. Two
                // options with the same id would give duplicate keys, which the lazy list rejects.
                items(
                    items = options,
                    key = { option -> option.id.value },
                ) { option ->
                    PaymentContextOptionRow(
                        title = formatter.contextMenuTitle(option),
                        selected = option.id == selectedId,
                        testTag = "payment-context-option-${option.id.value}",
                        onClick = { onSelect(option.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun PaymentContextOptionRow(
    title: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // The whole row is the click target. Placing selectable before padding makes the ripple and
    // touch area cover the full width, and heightIn(min = 48.dp) keeps the row at least a standard
    // touch-target height even for a short title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .heightIn(min = 48.dp)
            .testTag(testTag)
            .padding(
                horizontal = VelvitixSpacing.xLarge,
            ),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio button does not become a second, separate click target. The
        // row's selectable handles the tap and reports the selected state once.
        RadioButton(
            selected = selected,
            onClick = null,
        )
        Text(
            text = title,
            modifier = Modifier.weight(1f),
        )
    }
}
