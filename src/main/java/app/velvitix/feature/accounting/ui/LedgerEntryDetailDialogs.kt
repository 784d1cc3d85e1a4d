/*
 * Draws the modal layer of a ledger entry detail screen from a Ready state:
 * LedgerEntryDetailOverlayContent switches on state.overlay and shows nothing, an
 * amount-correction bottom sheet, a reversal confirmation dialog or a failure alert. User intent
 * leaves only through the callbacks; each edit goes to onAmountChange and comes back as
 * overlay.amountText, so the field shows whatever the state holds. Busy status comes from
 * state.operation, and the kind of the primary entry picks the title, footer, message and action
 * strings. The string helpers are composable because they read resources through stringResource.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.ClientLedgerEntryKind

/**
 * Emits at most one overlay for the current Ready state. The caller owns state changes, so
 * dismissing, saving or confirming here only raises callbacks and waits for a new state.
 */
@Composable
fun LedgerEntryDetailOverlayContent(
    state: LedgerEntryDetailUiState.Ready,
    formatter: LedgerEntryDetailFormatter,
    onAmountChange: (String) -> Unit,
    onSaveCorrection: () -> Unit,
    onConfirmReversal: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Binding the subject to overlay lets the branches read the smart-cast amountText and failure
    // fields.
    when (val overlay = state.overlay) {
        // No overlay means nothing is composed, so any sheet or dialog from an earlier state
        // leaves the screen.
        LedgerEntryDetailOverlay.None -> Unit
        is LedgerEntryDetailOverlay.CorrectionEditor -> LedgerAmountCorrectionSheet(
            ready = state,
            amountText = overlay.amountText,
            onAmountChange = onAmountChange,
            onSave = onSaveCorrection,
            onDismiss = onDismiss,
        )
        // The formatter is passed only to this branch because the reversal message may embed a
        // formatted money amount.
        LedgerEntryDetailOverlay.ReversalConfirmation -> LedgerReversalDialog(
            ready = state,
            formatter = formatter,
            onConfirm = onConfirmReversal,
            onDismiss = onDismiss,
        )
        is LedgerEntryDetailOverlay.MutationFailure -> LedgerMutationFailureDialog(
            failure = overlay.failure,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Edits the entry amount in a bottom sheet with a header row of Cancel, title and Save above the
 * input, optional validation text and a kind-specific footer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LedgerAmountCorrectionSheet(
    ready: LedgerEntryDetailUiState.Ready,
    amountText: String,
    onAmountChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    val primaryEntry = ready.detail.item.primaryEntry
    // AwaitingRefresh counts as busy here, so the spinner and the disabled Cancel button stay
    // until the refreshed data arrives, while the reversal dialog checks Saving alone.
    val busy = ready.operation == LedgerEntryDetailOperation.Saving ||
        ready.operation == LedgerEntryDetailOperation.AwaitingRefresh
    // Null validation means no message, no error semantics and no red text. allowsZero only
    // changes the wording for an invalid amount.
    val validationText = ready.validation?.let { correctionValidationMessage(it, ready.correctionAllowsZero) }
    // Read here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val amountDescription = stringResource(R.string.ledger_detail_new_amount)
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe and scrim dismissal call onDismiss directly; only the Cancel button in the header
    // checks busy.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.testTag("ledger-correction-editor"),
    ) {
        // imePadding lifts the content above the keyboard, and verticalScroll keeps the footer
        // reachable when the keyboard leaves little height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled while a save or refresh is in flight.
                TextButton(onClick = onDismiss, enabled = !busy) {
                    Text(text = stringResource(R.string.ledger_detail_cancel))
                }
                // The weight takes the space left between the two buttons so the centered title
                // stays between them. It is marked as a heading for accessibility navigation.
                Text(
                    text = correctionTitle(primaryEntry.kind),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ledger-correction-title")
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                // Save is enabled by acceptsCorrectionInput, not by busy, so whether it stays
                // tappable during a save depends on how that flag is derived.
                TextButton(
                    onClick = onSave,
                    enabled = ready.acceptsCorrectionInput,
                    modifier = Modifier.testTag("ledger-correction-save"),
                ) {
                    // While busy, an 18dp spinner replaces the Save label inside the button.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(text = stringResource(R.string.ledger_detail_save))
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(
                modifier = Modifier.padding(VelvitixSpacing.xLarge),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                // The field label is also marked as a heading so screen readers can jump to the
                // input section.
                Text(
                    text = stringResource(R.string.ledger_detail_new_amount),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The field is controlled: it displays amountText and forwards each edit to
                // onAmountChange. The Decimal keyboard only suggests digits and does not filter
                // typed text.
                BasicTextField(
                    value = amountText,
                    onValueChange = onAmountChange,
                    enabled = ready.acceptsCorrectionInput,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = if (ready.acceptsCorrectionInput) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    ),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .testTag("ledger-correction-amount")
                        .semantics {
                            // The label text is reused as the field description because the
                            // visible placeholder disappears once text is entered.
                            contentDescription = amountDescription
                            // Error semantics are set only when a validation message exists, so
                            // assistive services announce the invalid state with that text.
                            validationText?.let { error(it) }
                        },
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = VelvitixSpacing.large),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is drawn only for empty text and sits in the same
                            // Box as the input, so the cursor appears over it.
                            if (amountText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.ledger_detail_amount_placeholder),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
                // A polite live region announces the message when it appears without interrupting
                // current speech.
                validationText?.let { text ->
                    Text(
                        text = text,
                        modifier = Modifier
                            .testTag("ledger-correction-validation")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The footer follows the entry kind, with a default text for kinds that have no
                // specific footer.
                Text(
                    text = correctionFooter(primaryEntry.kind),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Confirms reversal of the primary entry through a single destructive action. The action is
 * enabled by canReverse and shows progress only during Saving.
 */
@Composable
private fun LedgerReversalDialog(
    ready: LedgerEntryDetailUiState.Ready,
    formatter: LedgerEntryDetailFormatter,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val kind = ready.detail.item.primaryEntry.kind
    val busy = ready.operation == LedgerEntryDetailOperation.Saving
    VelvitixConfirmationDialog(
        modifier = Modifier.testTag("ledger-reversal-dialog"),
        title = reversalDialogTitle(kind),
        message = reversalDialogMessage(ready, formatter),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = reversalActionTitle(kind),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                enabled = ready.canReverse,
                isBusy = busy,
                testTag = "ledger-reversal-confirm",
                onClick = onConfirm,
            ),
        ),
        // The dialog cannot be dismissed while the reversal is being saved.
        onDismiss = remember(busy, onDismiss) {
            {
                // remember is keyed on busy so the guard lambda is rebuilt when saving ends;
                // without the key it would keep the busy value captured first.
                if (!busy) onDismiss()
            }
        },
    )
}

/**
 * Reports a failed mutation with an empty title and a single button that dismisses the alert.
 */
@Composable
private fun LedgerMutationFailureDialog(
    failure: LedgerEntryMutationFailure,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("ledger-mutation-failure-dialog"),
        title = {},
        text = {
            Text(
                text = stringResource(
                    if (failure == LedgerEntryMutationFailure.UNAVAILABLE) {
                        // UNAVAILABLE gets its own text.
                        R.string.ledger_detail_reversal_unavailable
                    } else {
                        // Every other failure value shares the save-failure text.
                        R.string.ledger_detail_reversal_save_failure
                    },
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button reuses the Cancel label and closes the alert the same way as a
                // tap outside.
                Text(text = stringResource(R.string.ledger_detail_cancel))
            }
        },
    )
}

/**
 * PAYMENT gets the payment title; every other kind, manual adjustments included, gets the charge
 * title.
 */
@Composable
private fun correctionTitle(kind: ClientLedgerEntryKind): String = stringResource(
    if (kind == ClientLedgerEntryKind.PAYMENT) {
        R.string.ledger_detail_correct_payment_title
    } else {
        R.string.ledger_detail_correct_charge_title
    },
)

/**
 * Four kinds of text: payment, appointment charge, package charge, and a default for the rest.
 */
@Composable
private fun correctionFooter(kind: ClientLedgerEntryKind): String = stringResource(
    when (kind) {
        ClientLedgerEntryKind.PAYMENT -> R.string.ledger_detail_correct_payment_footer
        ClientLedgerEntryKind.APPOINTMENT_CHARGE -> R.string.ledger_detail_correct_appointment_footer
        ClientLedgerEntryKind.PACKAGE_CHARGE -> R.string.ledger_detail_correct_package_footer
        else -> R.string.ledger_detail_correct_default_footer
    },
)

/**
 * Maps a validation result to its message. A validation result appears in the sheet only through
 * this function.
 */
@Composable
private fun correctionValidationMessage(
    validation: LedgerEntryDetailValidation,
    allowsZero: Boolean,
): String = stringResource(
    when (validation) {
        LedgerEntryDetailValidation.INVALID_AMOUNT -> {
            // When zero is allowed the message asks for a non-negative amount; otherwise it reuses
            // the payment editor's invalid-amount text.
            if (allowsZero) R.string.ledger_detail_invalid_nonnegative_amount
            else R.string.payment_editor_invalid_amount
        }
        LedgerEntryDetailValidation.UNCHANGED_AMOUNT -> R.string.ledger_detail_unchanged_amount
        LedgerEntryDetailValidation.CORRECTION_UNAVAILABLE -> R.string.ledger_detail_correction_unavailable
        LedgerEntryDetailValidation.SAVE_FAILED -> R.string.ledger_detail_correction_save_failure
    },
)

/**
 * Kinds without a reversal title fall back to the correct-entry title.
 */
@Composable
private fun reversalDialogTitle(kind: ClientLedgerEntryKind): String = stringResource(
    when (kind) {
        ClientLedgerEntryKind.PAYMENT -> R.string.ledger_detail_reverse_payment_title
        ClientLedgerEntryKind.APPOINTMENT_CHARGE -> R.string.ledger_detail_reverse_charge_title
        ClientLedgerEntryKind.PACKAGE_CHARGE -> R.string.ledger_detail_reverse_package_title
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> R.string.ledger_detail_reverse_adjustment_title
        else -> R.string.ledger_detail_correct_entry_title
    },
)

/**
 * Builds the confirmation text, adding the formatted correctedAmountMinor for the two charge
 * kinds.
 */
@Composable
private fun reversalDialogMessage(
    ready: LedgerEntryDetailUiState.Ready,
    formatter: LedgerEntryDetailFormatter,
): String = when (ready.detail.item.primaryEntry.kind) {
    ClientLedgerEntryKind.PAYMENT -> stringResource(
        R.string.ledger_detail_reverse_payment_message,
    )
    // Precondition: correctedAmountMinor must be non-null for appointment and package charges, or
    // requireNotNull throws IllegalArgumentException during composition.
    ClientLedgerEntryKind.APPOINTMENT_CHARGE -> stringResource(
        R.string.ledger_detail_reverse_appointment_message,
        formatter.money(requireNotNull(ready.detail.actions.correctedAmountMinor)),
    )
    ClientLedgerEntryKind.PACKAGE_CHARGE -> stringResource(
        R.string.ledger_detail_reverse_package_message,
        formatter.money(requireNotNull(ready.detail.actions.correctedAmountMinor)),
    )
    // Payments and manual adjustments use fixed messages with no amount argument.
    ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> stringResource(
        R.string.ledger_detail_reverse_adjustment_message,
    )
    else -> stringResource(R.string.ledger_detail_reversal_unavailable)
}

/**
 * Both charge kinds share one action label; kinds not listed get the correct-action label.
 */
@Composable
private fun reversalActionTitle(kind: ClientLedgerEntryKind): String = stringResource(
    when (kind) {
        ClientLedgerEntryKind.PAYMENT -> R.string.ledger_detail_reverse_payment
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE,
        -> R.string.ledger_detail_reverse_charge
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> R.string.ledger_detail_reverse_adjustment
        else -> R.string.ledger_detail_correct_action
    },
)
