/*
 * Renders a full-screen editor for correcting an expense, driven by an ExpenseDetailUiState.Ready
 * whose overlay must be a CorrectionEditor; with any other overlay it emits nothing. Draft values
 * flow from the state into the form fields, and every edit leaves through a callback, so the
 * screen keeps no state of its own and only shows what the caller feeds back. The state's single
 * validation value is turned into one localized message. That message is shown as a list row and
 * is also attached to the title field or the amount row when it concerns that field. A top bar
 * holds cancel and save, gated by isBusy and canSaveCorrection, while a stale-data banner and a
 * saving notice appear only when the state calls for them.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

/**
 * The caller owns the draft: each on*Change callback must write the new text back into state,
 * because fields read their values straight from overlay.draft on every recomposition. All inputs
 * are enabled only while acceptsCorrectionInput is true.
 */
@Composable
fun ExpenseCorrectionScreen(
    state: ExpenseDetailUiState.Ready,
    formatter: ExpenseDetailFormatter,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    onTitleChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onRetryLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown unless the correction editor overlay is open.
    val overlay = state.overlay as? ExpenseDetailOverlay.CorrectionEditor ?: return
    val draft = overlay.draft
    // This is null when the state has no validation. It is computed once so the same string can
    // feed both the per-field error and the list row. For example, INVALID_AMOUNT yields the
    // invalid-amount text, which goes to the amount row and the validation row, while the title
    // field receives null.
    val validation = state.validation?.let { validationMessage(it) }
    // The same string labels the note field inside the card and is also used for the heading item
    // above it.
    val noteSection = stringResource(R.string.expense_correction_note_section)

    // The box fills the screen and aligns content to the top center, so on wide windows the column
    // capped at EDITOR_MAX_WIDTH sits in the middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("expense-correction-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the horizontal and top safe-drawing insets are applied here. The bottom is handled
        // by the list's navigation bar and IME padding, so the keyboard shrinks the scrolling
        // content instead of moving the top bar.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            ExpenseCorrectionTopBar(
                busy = state.isBusy,
                canSave = state.canSaveCorrection,
                onCancel = onCancel,
                onSave = onSave,
            )

            // Each item has a fixed key, so rows that appear or disappear, such as the stale
            // banner, validation or progress rows, don't shift the identity of the form rows. The
            // larger bottom padding leaves room below the last item.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .imePadding(),
                contentPadding = PaddingValues(
                    start = VelvitixSpacing.large,
                    top = VelvitixSpacing.large,
                    end = VelvitixSpacing.large,
                    bottom = VelvitixSpacing.jumbo,
                ),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                // The banner appears only when the loaded data isn't fresh. Its retry button calls
                // onRetryLoad; whether editing stays possible depends on acceptsCorrectionInput,
                // not on this check.
                if (!state.isReadFresh) {
                    item(key = "stale") {
                        Surface(
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.errorContainer,
                        ) {
                            Column(
                                modifier = Modifier.padding(VelvitixSpacing.large),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                            ) {
                                Text(text = stringResource(R.string.expense_detail_stale_message))
                                TextButton(onClick = onRetryLoad) {
                                    Text(text = stringResource(R.string.expense_detail_retry))
                                }
                            }
                        }
                    }
                }

                // The title, amount and date rows share one card, separated by dividers.
                item(key = "main-fields") {
                    VelvitixFormCard {
                        // The error semantics are attached only for TITLE_REQUIRED. In every other
                        // case takeIf gives null, and validationSemantics returns the modifier
                        // unchanged.
                        VelvitixFormTextField(
                            value = draft.title,
                            onValueChange = onTitleChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = VelvitixSpacing.large)
                                .testTag("expense-title-field")
                                .validationSemantics(
                                    validation.takeIf { state.validation == ExpenseDetailValidation.TITLE_REQUIRED },
                                ),
                            label = stringResource(R.string.expense_detail_name),
                            placeholder = stringResource(R.string.expense_correction_title_hint),
                            enabled = state.acceptsCorrectionInput,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        )
                        VelvitixFormRowDivider()
                        // The amount is passed as raw text with a decimal keyboard, and no parsing
                        // happens here. The row's error is set only for INVALID_AMOUNT.
                        VelvitixFormFieldRow(
                            value = draft.amountText,
                            onValueChange = onAmountChange,
                            label = stringResource(R.string.expense_correction_amount_label),
                            placeholder = stringResource(R.string.expense_correction_amount_hint),
                            enabled = state.acceptsCorrectionInput,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            error = validation.takeIf { state.validation == ExpenseDetailValidation.INVALID_AMOUNT },
                            modifier = Modifier.testTag("expense-amount-field"),
                        )
                        VelvitixFormRowDivider()
                        // The date can't be typed: the row shows formatter.dateTime of the draft
                        // value and opens the picker through onOpenDatePicker. An
                        // INVALID_DATE_TIME message is not attached to this row and appears only
                        // in the validation row.
                        VelvitixFormValueRow(
                            label = stringResource(R.string.expense_correction_date_label),
                            value = formatter.dateTime(draft.occurredAt),
                            supportingText = stringResource(R.string.expense_correction_date_hint),
                            actionLabel = stringResource(R.string.expense_correction_date_action),
                            onClick = onOpenDatePicker,
                            modifier = Modifier.testTag("expense-date-field"),
                            enabled = state.acceptsCorrectionInput,
                        )
                    }
                }

                item(key = "note-label") {
                    Text(text = stringResource(R.string.expense_correction_note_section))
                }
                item(key = "note") {
                    VelvitixFormCard {
                        // The note field grows from 3 to 8 visible lines before it scrolls.
                        VelvitixFormNoteField(
                            value = draft.note,
                            onValueChange = onNoteChange,
                            label = noteSection,
                            modifier = Modifier.testTag("expense-note-field"),
                            placeholder = stringResource(R.string.expense_correction_note_hint),
                            enabled = state.acceptsCorrectionInput,
                            minLines = 3,
                            maxLines = 8,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        )
                    }
                }

                // Every validation kind is shown here, including NO_CHANGES and SAVE_FAILED, which
                // belong to no single field. The polite live region lets screen readers announce a
                // new message without cutting off current speech.
                if (validation != null) {
                    item(key = "validation") {
                        Text(
                            text = validation,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("expense-correction-validation")
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The notice is shown only while isBusy is true, alongside the save button's own
                // busy state.
                if (state.isBusy) {
                    item(key = "progress") {
                        Text(
                            text = stringResource(R.string.expense_detail_saving),
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The bar keeps a minimum height of 56 dp and lays out the close button, the centered title and
 * the save button in a row.
 */
@Composable
private fun ExpenseCorrectionTopBar(
    busy: Boolean,
    canSave: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel is disabled while busy, so the editor can't be dismissed from here during a save.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.expense_correction_cancel),
            onClick = onCancel,
            enabled = !busy,
        )
        // A weight of 1f makes the title take all the space between the two buttons. It is limited
        // to one ellipsized line and marked as a heading for accessibility navigation.
        Text(
            text = stringResource(R.string.expense_correction_title),
            modifier = Modifier
                .weight(1f)
                .testTag("expense-correction-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Whether save is enabled depends only on canSave; busy is passed separately so the button
        // can show progress.
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = stringResource(R.string.expense_correction_save),
            onClick = onSave,
            modifier = Modifier.testTag("expense-save-correction"),
            enabled = canSave,
            busy = busy,
        )
    }
}

/**
 * The when expression covers every ExpenseDetailValidation value with no else branch, so a new
 * enum value fails to compile until a message is added here.
 */
@Composable
private fun validationMessage(validation: ExpenseDetailValidation): String = when (validation) {
    ExpenseDetailValidation.TITLE_REQUIRED -> stringResource(R.string.expense_correction_title_required)
    ExpenseDetailValidation.INVALID_AMOUNT -> stringResource(R.string.expense_correction_invalid_amount)
    ExpenseDetailValidation.INVALID_DATE_TIME -> stringResource(R.string.expense_correction_invalid_date_time)
    ExpenseDetailValidation.NO_CHANGES -> stringResource(R.string.expense_correction_no_changes)
    ExpenseDetailValidation.SAVE_FAILED -> stringResource(R.string.expense_correction_save_failure)
}

// Marks the field as being in error for accessibility services when a message is present.
private fun Modifier.validationSemantics(message: String?): Modifier =
    message?.let { semantics { error(it) } } ?: this

/**
 * This caps the editor column's width; narrower windows use their full width.
 */
private val EDITOR_MAX_WIDTH = 760.dp
