/*
 * Renders the create-expense screen from an ExpenseCreateUiState: a spinner while inactive or
 * loading, a retry page when loading failed, and the editable form once Ready. The composables
 * keep no form state of their own; every edit, save, close and retry goes out through callbacks,
 * and the only remembered value is the date formatter. The top bar shows in every state, but its
 * close and save buttons are enabled only from flags on the Ready state. The date and time dialogs
 * are drawn separately by ExpenseCreatePickerContent from the Ready state's picker field, so they
 * appear only where a caller also composes that function. A validation result becomes one string,
 * shown on its field and as a live-region message below the form.
 */
package app.velvitix.feature.expenses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormFieldRow
import app.velvitix.core.designsystem.VelvitixFormNoteField
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormTextField
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.presentation.time.systemTimeOfDayFormat

import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/**
 * Stateless entry point: it draws whatever state it is handed and reports user actions through the
 * lambdas; locale and is24Hour only affect how the occurrence date and time are formatted.
 */
@Composable
fun ExpenseCreateScreen(
    state: ExpenseCreateUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onTitleChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onSave: () -> Unit,
    onRetryRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null for every state except Ready, so the "== true" checks below fall back to an enabled
    // close button and a disabled save button while loading or after a load failure.
    val readyState = state as? ExpenseCreateUiState.Ready

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("expense-create-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The column is capped at CREATE_MAX_WIDTH and centred by the Box's TopCenter alignment.
        // Only the horizontal and top safe-drawing insets are applied here; the bottom is padded
        // inside the form list for the navigation bar and keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = CREATE_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top
                    )
                )
        ) {
            // Stays outside the state switch so the user can still close the screen from the
            // loading and failure views.
            ExpenseCreateTopBar(
                dismissLocked = readyState?.blocksDismiss == true,
                canSave = readyState?.canSave == true,
                onClose = onClose,
                onSave = onSave
            )
            when (state) {
                // Inactive shares the loading view, so nothing else is drawn before loading
                // starts.
                ExpenseCreateUiState.Inactive,
                ExpenseCreateUiState.Loading -> ExpenseCreateLoading()
                is ExpenseCreateUiState.LoadFailed -> ExpenseCreateLoadFailure(onRetryLoad)
                is ExpenseCreateUiState.Ready -> {
                    // Keyed on zone, locale and clock format, so the formatter is rebuilt only
                    // when one of them changes and not on each recomposition caused by typing.
                    val formatter = remember(
                        state.zoneId,
                        locale,
                        is24Hour
                    ) {
                        ExpenseDetailFormatter(
                            locale = locale,
                            zoneId = state.zoneId,
                            timeOfDay = systemTimeOfDayFormat(
                                locale,
                                is24Hour
                            )
                        )
                    }
                    ExpenseCreateContent(
                        ready = state,
                        formatter = formatter,
                        onTitleChange = onTitleChange,
                        onAmountChange = onAmountChange,
                        onNoteChange = onNoteChange,
                        onOpenDatePicker = onOpenDatePicker,
                        onRetryRefresh = onRetryRefresh
                    )
                }
            }
        }
    }
}

/**
 * Shows at most one dialog, chosen by state.picker; NONE draws nothing. Both dialogs start from
 * the draft's occurredAt taken in state.zoneId, the same zone the form's formatter uses, so the
 * preset value matches the text on the date row. Each selection and dismissal goes back through
 * the callbacks; the dialogs are not closed here.
 */
@Composable
fun ExpenseCreatePickerContent(
    state: ExpenseCreateUiState.Ready,
    is24Hour: Boolean,
    onSelectDate: (LocalDate) -> Unit,
    onSelectTime: (LocalTime) -> Unit,
    onDismiss: () -> Unit
) {
    when (state.picker) {
        ExpenseCreatePicker.NONE -> Unit
        ExpenseCreatePicker.DATE -> {
            // Only the calendar date is passed on, so the DATE dialog cannot change the time of
            // day.
            val occurredAt = state.draft.occurredAt.atZone(state.zoneId).toLocalDate()
            ExpenseDatePickerDialog(
                selectedDate = occurredAt,
                onSelect = onSelectDate,
                onDismiss = onDismiss,
                titleRes = R.string.expense_create_date_label,
                confirmRes = R.string.expense_create_picker_confirm,
                dismissRes = R.string.expense_create_cancel
            )
        }

        ExpenseCreatePicker.TIME -> {
            // Likewise only the local time is passed on, and is24Hour sets the dialog's clock
            // style.
            val occurredAt = state.draft.occurredAt.atZone(state.zoneId).toLocalTime()
            ExpenseTimePickerDialog(
                selectedTime = occurredAt,
                is24Hour = is24Hour,
                onSelect = onSelectTime,
                onDismiss = onDismiss,
                titleRes = R.string.expense_create_time_label,
                confirmRes = R.string.expense_create_picker_confirm,
                dismissRes = R.string.expense_create_cancel
            )
        }
    }
}

/**
 * Close icon, centred title and save check in one row of at least 56dp.
 */
@Composable
private fun ExpenseCreateTopBar(
    dismissLocked: Boolean,
    canSave: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled while dismissLocked is true, so onClose cannot fire then.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.expense_create_cancel),
            enabled = !dismissLocked,
            onClick = onClose
        )
        // weight(1f) gives the title all the width between the two buttons, so it centres and
        // ellipsizes at one line rather than pushing the save button off the row.
        Text(
            text = stringResource(R.string.expense_create_title),
            modifier = Modifier
                .weight(1f)
                .testTag("expense-create-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        // Enabled only when the Ready state reports canSave; in every other state canSave is
        // passed as false.
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = stringResource(R.string.expense_create_save),
            onClick = onSave,
            modifier = Modifier.testTag("expense-create-save"),
            enabled = canSave
        )
    }
}

/**
 * Builds the scrolling form from the Ready state: an optional failure banner, the title, amount
 * and date card, the note card, then an optional validation message and progress row.
 */
@Composable
private fun ExpenseCreateContent(
    ready: ExpenseCreateUiState.Ready,
    formatter: ExpenseDetailFormatter,
    onTitleChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onRetryRefresh: () -> Unit
) {
    // Resolved once, so the same text serves the title field's error semantics, the amount row's
    // error and the message at the bottom of the list.
    val validationMessage = ready.validation?.let { validation ->
        expenseCreateValidationMessage(validation)
    }
    // The note section heading also serves as the note field's label.
    val noteContentDescription = stringResource(R.string.expense_create_note_section)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("expense-create-list")
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)
    ) {
        // The banner appears only for REFRESH_FAILED and RECOVERY_FAILED. Both use the same retry
        // button and onRetryRefresh; only the title and message strings differ.
        if (ready.operation == ExpenseCreateOperation.REFRESH_FAILED || ready.operation == ExpenseCreateOperation.RECOVERY_FAILED) {
            item(key = "refresh-failure") {
                // A polite live region, so screen readers announce the banner when it appears
                // without interrupting speech.
                Surface(
                    modifier = Modifier
                        .testTag("expense-create-refresh-failure")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Column(
                        modifier = Modifier.padding(VelvitixSpacing.large),
                        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
                    ) {
                        Text(
                            text = stringResource(
                                if (ready.operation == ExpenseCreateOperation.RECOVERY_FAILED) {
                                    R.string.expense_create_recovery_failure_title
                                } else {
                                    R.string.expense_create_refresh_failure_title
                                }
                            ),
                            modifier = Modifier.semantics { heading() },
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = stringResource(
                                if (ready.operation == ExpenseCreateOperation.RECOVERY_FAILED) {
                                    R.string.expense_create_recovery_failure_message
                                } else {
                                    R.string.expense_create_refresh_failure_message
                                }
                            )
                        )
                        TextButton(
                            onClick = onRetryRefresh,
                            modifier = Modifier.testTag("expense-create-refresh-retry")
                        ) {
                            Text(stringResource(R.string.expense_create_refresh_action))
                        }
                    }
                }
            }
        }

        // Fixed item keys keep each field's identity when the optional banner is added above it or
        // removed.
        item(key = "main-fields") {
            VelvitixFormCard {
                // Like the other inputs, it accepts edits only while ready.acceptsInput is true.
                VelvitixFormTextField(
                    value = ready.draft.title,
                    onValueChange = onTitleChange,
                    placeholder = stringResource(R.string.expense_create_title_hint),
                    label = stringResource(R.string.expense_create_name_label),
                    enabled = ready.acceptsInput,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VelvitixSpacing.large)
                        .testTag("expense-create-title-field")
                        .expenseCreateValidationSemantics(
                            message = validationMessage.takeIf {
                                // Only TITLE_REQUIRED marks the title field as in error; any other
                                // validation leaves it unmarked.
                                ready.validation == ExpenseCreateValidation.TITLE_REQUIRED
                            }
                        )
                )
                VelvitixFormRowDivider()
                // The amount goes in and out as raw text (draft.amountText), so parsing and range
                // checks are left to the state holder; only INVALID_AMOUNT puts the error text on
                // this row.
                VelvitixFormFieldRow(
                    value = ready.draft.amountText,
                    onValueChange = onAmountChange,
                    placeholder = stringResource(R.string.expense_create_amount_hint),
                    enabled = ready.acceptsInput,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    label = stringResource(R.string.expense_create_amount_label),
                    error = validationMessage.takeIf {
                        ready.validation == ExpenseCreateValidation.INVALID_AMOUNT
                    },
                    modifier = Modifier.testTag("expense-create-amount-field")
                )
                VelvitixFormRowDivider()
                // Shows draft.occurredAt as text from the remembered formatter. Tapping it calls
                // onOpenDatePicker, the only date or time action wired into this form.
                VelvitixFormValueRow(
                    value = formatter.dateTime(ready.draft.occurredAt),
                    label = stringResource(R.string.expense_create_date_label),
                    enabled = ready.acceptsInput,
                    onClick = onOpenDatePicker,
                    actionLabel = stringResource(R.string.expense_create_date_action),
                    supportingText = stringResource(R.string.expense_create_date_hint),
                    modifier = Modifier.testTag("expense-create-date-field")
                )
            }
        }

        item(key = "note-label") {
            Text(
                text = stringResource(R.string.expense_create_note_section),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics { heading() }
            )
        }
        item(key = "note") {
            VelvitixFormCard {
                // Grows from three to eight visible lines before it scrolls internally.
                VelvitixFormNoteField(
                    value = ready.draft.note,
                    onValueChange = onNoteChange,
                    label = noteContentDescription,
                    enabled = ready.acceptsInput,
                    placeholder = stringResource(R.string.expense_create_note_hint),
                    modifier = Modifier.testTag("expense-create-note-field"),
                    minLines = 3,
                    maxLines = 8,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences
                    )
                )
            }
        }
        // Added for any validation, including CREATE_FAILED and SAVE_FAILED, which belong to no
        // field. For TITLE_REQUIRED and INVALID_AMOUNT the same text also appears on the field.
        if (validationMessage != null) {
            item(key = "validation") {
                Text(
                    text = validationMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("expense-create-validation")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Adds a small spinner below the form while isBusy. Disabling the inputs is left to
        // acceptsInput, a separate flag.
        if (ready.isBusy) {
            item(key = "progress") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(VelvitixSpacing.small),
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }
}

/**
 * Centred spinner and caption in a polite live region, so the loading text is announced.
 */
@Composable
private fun ExpenseCreateLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Text(stringResource(R.string.expense_create_loading))
        }
    }
}

/**
 * Full-screen message with a retry button that calls onRetry, which the screen wires to
 * onRetryLoad.
 */
@Composable
private fun ExpenseCreateLoadFailure(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xxLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.expense_create_load_failure_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
        Text(
            text = stringResource(R.string.expense_create_load_failure_message),
            modifier = Modifier.padding(top = VelvitixSpacing.small),
            textAlign = TextAlign.Center
        )
        Button(
            onClick = onRetry,
            modifier = Modifier.padding(top = VelvitixSpacing.large)
        ) {
            Text(stringResource(R.string.expense_create_retry))
        }
    }
}

// Marks the field as being in error for accessibility services when a message is present.
private fun Modifier.expenseCreateValidationSemantics(
    message: String?
): Modifier {
    // With no message the modifier chain is returned unchanged, so no error semantics are added.
    return if (message == null) {
        this
    } else {
        semantics { error(message) }
    }
}

/**
 * Exhaustive when over the validation enum, so adding a new value fails to compile until it is
 * given a string here.
 */
@Composable
private fun expenseCreateValidationMessage(
    validation: ExpenseCreateValidation
): String {
    val resId = when (validation) {
        ExpenseCreateValidation.TITLE_REQUIRED -> R.string.expense_create_title_required
        ExpenseCreateValidation.INVALID_AMOUNT -> R.string.expense_create_invalid_amount
        ExpenseCreateValidation.INVALID_DATE_TIME -> R.string.expense_create_invalid_date_time
        ExpenseCreateValidation.CREATE_FAILED -> R.string.expense_create_failure
        ExpenseCreateValidation.SAVE_FAILED -> R.string.expense_create_save_failure
    }
    return stringResource(resId)
}

/**
 * Keeps the form from stretching on wide screens; for example, on a 1000dp-wide window the column
 * is 760dp wide and centred.
 */
private val CREATE_MAX_WIDTH = 760.dp
