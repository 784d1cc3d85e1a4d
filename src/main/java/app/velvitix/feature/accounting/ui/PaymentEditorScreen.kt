/*
 * Draws the payment editor as a stateless Compose screen: PaymentEditorScreen reads one
 * PaymentEditorUiState and shows a top bar above a loading spinner, a load-failure panel or the
 * editable form. Every edit, picker request, save and retry goes out through callbacks, and the
 * new state comes back as a parameter. The only state the screen keeps is a remembered formatter
 * for dates, money and context labels. Which fields are enabled, which banners appear and whether
 * saving shows as busy all come from the Ready state's acceptsInput, operation, validation and
 * content fields.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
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
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.presentation.time.systemTimeOfDayFormat

import java.util.Locale

/**
 * Entry composable; it only maps state to UI. A null onOpenClientPicker is passed on to the client
 * row, so that row gets no click handler even for a general payment.
 */
@Composable
fun PaymentEditorScreen(
    state: PaymentEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onAmountChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenContextPicker: () -> Unit,
    onNoteChange: (String) -> Unit,
    onSave: () -> Unit,
    onRetryRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenClientPicker: (() -> Unit)? = null
) {
    // Any state other than Ready yields false, so the save button is disabled while loading,
    // inactive or after a load failure.
    val canSave = (state as? PaymentEditorUiState.Ready)?.canSave == true
    // States other than Ready count as Idle, so the top bar is not busy and close stays enabled
    // while loading or after a failure.
    val operation = (state as? PaymentEditorUiState.Ready)?.operation ?: PaymentEditorOperation.Idle
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("payment-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The width is capped at EDITOR_MAX_WIDTH and the parent Box centres it; only horizontal
        // and top insets are applied here, because the scrolling form pads itself for the
        // navigation bar and the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PaymentEditorTopBar(
                canSave = canSave,
                operation = operation,
                onClose = onClose,
                onSave = onSave
            )
            when (state) {
                // Inactive is drawn exactly like Loading, a centred spinner.
                PaymentEditorUiState.Inactive, is PaymentEditorUiState.Loading -> PaymentEditorLoading()
                is PaymentEditorUiState.LoadFailed -> PaymentEditorLoadFailure(state.failure, onRetryLoad)
                is PaymentEditorUiState.Ready -> {
                    // The keys cover every input to the formatter's constructor (zone, locale,
                    // 24-hour flag); leaving one out would keep showing dates in the old format
                    // after that setting changes.
                    val formatter = remember(state.zoneId, locale, is24Hour) {
                        PaymentEditorFormatter(locale, state.zoneId, systemTimeOfDayFormat(locale, is24Hour))
                    }
                    PaymentEditorForm(
                        state = state,
                        formatter = formatter,
                        onRetryLoad = onRetryLoad,
                        onAmountChange = onAmountChange,
                        onOpenDatePicker = onOpenDatePicker,
                        onOpenContextPicker = onOpenContextPicker,
                        onNoteChange = onNoteChange,
                        onRetryRefresh = onRetryRefresh,
                        onOpenClientPicker = onOpenClientPicker
                    )
                }
            }
        }
    }
}

/**
 * Used as a minimum, not a fixed height, so the bar can grow when the title wraps to its second
 * line.
 */
private val TOP_BAR_HEIGHT = 56.dp

@Composable
private fun PaymentEditorTopBar(
    canSave: Boolean,
    operation: PaymentEditorOperation,
    onClose: () -> Unit,
    onSave: () -> Unit
) {
    // Both Saving and AwaitingRefresh count as busy; during either one, close is disabled and the
    // save button shows its busy look.
    val saving = operation == PaymentEditorOperation.Saving || operation == PaymentEditorOperation.AwaitingRefresh
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val saveDescription = stringResource(R.string.payment_editor_save_action)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.payment_editor_cancel_action),
            onClick = onClose,
            enabled = !saving
        )
        // weight(1F) gives the title all the width left between the two buttons, so long titles
        // ellipsize instead of pushing the save button off screen.
        Text(
            text = stringResource(R.string.payment_editor_title),
            modifier = Modifier
                .weight(1F)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("payment-editor-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge
        )
        // The description is set through semantics on the modifier rather than the parameter, next
        // to the test tag; enabled follows canSave and busy follows the saving flag above.
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = null,
            onClick = onSave,
            enabled = canSave,
            busy = saving,
            modifier = Modifier
                .testTag("payment-editor-save")
                .semantics { contentDescription = saveDescription }
        )
    }
}

/**
 * Lays out the Ready state as a lazy list in a fixed order: freshness banner, archived-client
 * banner, client, amount and date, payment context, note, validation message and saving indicator.
 * Section spacers sit between the cards.
 */
@Composable
private fun PaymentEditorForm(
    state: PaymentEditorUiState.Ready,
    formatter: PaymentEditorFormatter,
    onRetryLoad: () -> Unit,
    onAmountChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenContextPicker: () -> Unit,
    onNoteChange: (String) -> Unit,
    onRetryRefresh: () -> Unit,
    onOpenClientPicker: (() -> Unit)?
) {
    // Resolved once and used twice: as the amount field's error and as the bottom validation card.
    val validationText = state.validation?.let { paymentValidationMessage(it) }
    // Navigation-bar and keyboard padding are applied here, not on the outer Column, so the list
    // can scroll fields above the keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("payment-editor-form")
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        // The loaded data may be out of date; offer a retry.
        if (!state.isReadFresh) {
            // Two banner variants share one action label. When the operation is RefreshFailed, a
            // titled message retries via onRetryRefresh. Any other stale state shows an untitled
            // message whose action reloads via onRetryLoad.
            val refreshFailed = state.operation == PaymentEditorOperation.RefreshFailed
            item {
                PaymentEditorStatusCard(
                    text = if (refreshFailed) {
                        stringResource(R.string.payment_editor_refresh_failure_message)
                    } else {
                        stringResource(R.string.payment_editor_stale_failure)
                    },
                    title = if (refreshFailed) {
                        stringResource(R.string.payment_editor_refresh_failure_title)
                    } else {
                        null
                    },
                    action = stringResource(R.string.payment_editor_refresh_failure_action),
                    onAction = if (refreshFailed) onRetryRefresh else onRetryLoad
                )
            }
        }
        val client = state.content?.client
        // Compared with true because content or client may be null, and then no banner is shown.
        if (client?.isArchived == true) {
            item {
                PaymentEditorStatusCard(
                    text = stringResource(R.string.payment_editor_archived_client)
                )
            }
        }
        item { PaymentFormSectionHeaderSpacer() }
        item {
            VelvitixFormCard {
                // Shows the client's name, or a choose-client prompt when there is none. A click
                // handler is passed only when the payment is general and input is accepted;
                // otherwise null is passed.
                VelvitixFormValueRow(
                    label = stringResource(R.string.payment_editor_client_label),
                    value = state.content?.client?.name
                        ?: stringResource(R.string.payment_editor_choose_client),
                    modifier = Modifier.testTag("payment-change-client-button"),
                    onClick = if (state.isGeneral && state.acceptsInput) onOpenClientPicker else null
                )
            }
        }
        item { PaymentFormSectionHeaderSpacer() }
        item {
            VelvitixFormCard {
                // Uses a decimal keyboard. The field shows an error only for INVALID_AMOUNT;
                // takeIf turns every other validation into null, so those appear only in the
                // bottom card.
                VelvitixFormFieldRow(
                    label = stringResource(R.string.payment_editor_amount_label),
                    value = state.draft.amountText,
                    onValueChange = onAmountChange,
                    placeholder = stringResource(R.string.payment_editor_amount_hint),
                    enabled = state.acceptsInput,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.testTag("payment-amount-field"),
                    error = validationText.takeIf { state.validation == PaymentEditorValidation.INVALID_AMOUNT }
                )
                VelvitixFormRowDivider()
                // The date is shown through the remembered formatter, so it follows the state's
                // zone, the locale and the 24-hour setting.
                VelvitixFormValueRow(
                    label = stringResource(R.string.payment_editor_paid_at_label),
                    value = formatter.dateTime(state.draft.occurredAt),
                    modifier = Modifier.testTag("payment-date-button"),
                    enabled = state.acceptsInput,
                    onClick = onOpenDatePicker,
                    actionLabel = stringResource(R.string.payment_editor_date_action),
                    supportingText = stringResource(R.string.payment_editor_date_hint)
                )
            }
        }
        item { PaymentFormSectionHeaderSpacer() }
        item {
            VelvitixFormCard {
                // A fixed appointment context replaces the selectable context row completely; the
                // two branches never appear together.
                val fixedContext = state.fixedAppointmentContext
                val selectedContext = state.selectedContext
                val hasContent = state.content != null
                val hasContextOptions = state.content?.paymentContextOptions?.isNotEmpty() == true
                // Read-only branch with no click handler. The debt text appears only when
                // outstandingAmountMinor is above zero; for example, 0 shows the no-debt text,
                // while 1500 is formatted by formatter.money.
                if (fixedContext != null) {
                    VelvitixFormValueRow(
                        label = stringResource(R.string.payment_editor_context_label),
                        value = formatter.fixedContextTitle(fixedContext),
                        modifier = Modifier.testTag("payment-fixed-appointment-context")
                    )
                    VelvitixFormRowDivider()
                    VelvitixFormValueRow(
                        label = formatter.fixedContextKind(),
                        value = if (fixedContext.outstandingAmountMinor > 0L) {
                            stringResource(
                                R.string.payment_editor_context_debt,
                                formatter.money(fixedContext.outstandingAmountMinor)
                            )
                        } else {
                            stringResource(R.string.payment_editor_context_no_debt)
                        }
                    )
                } else {
                    // The when branches are checked in order. No content gives the
                    // choose-client-first prompt. A stored selectedContextId that resolves to no
                    // context gives the no-debts text. A resolved context gives its title. Options
                    // with none picked give the none text. Otherwise the no-debts text is shown.
                    // The row is enabled only when input is accepted and at least one option
                    // exists.
                    VelvitixFormValueRow(
                        label = stringResource(R.string.payment_editor_context_label),
                        value = when {
                            !hasContent -> stringResource(R.string.payment_editor_choose_client_first)
                            state.draft.selectedContextId != null && selectedContext == null ->
                                stringResource(R.string.payment_editor_no_debts)
                            selectedContext != null -> formatter.contextTitle(selectedContext)
                            hasContextOptions ->
                                stringResource(R.string.payment_editor_context_none)
                            else -> stringResource(R.string.payment_editor_no_debts)
                        },
                        modifier = Modifier.testTag("payment-context-button"),
                        enabled = state.acceptsInput && hasContextOptions,
                        onClick = onOpenContextPicker,
                        actionLabel = stringResource(R.string.payment_editor_context_action),
                    )
                    // The detail row appears only for a resolved selection, and unlike the fixed
                    // branch it shows the debt text even when the outstanding amount is zero.
                    if (selectedContext != null) {
                        VelvitixFormRowDivider()
                        VelvitixFormValueRow(
                            label = formatter.contextKind(selectedContext),
                            value = stringResource(
                                R.string.payment_editor_context_debt,
                                formatter.money(selectedContext.outstandingAmountMinor)
                            )
                        )
                    }
                }
            }
        }
        item { PaymentFormSectionHeaderSpacer() }
        item {
            VelvitixFormCard {
                // Capitalizes sentences and reserves five lines; like the other inputs, it is
                // disabled when acceptsInput is false.
                VelvitixFormNoteField(
                    value = state.draft.note,
                    onValueChange = onNoteChange,
                    label = stringResource(R.string.payment_editor_note_section),
                    placeholder = stringResource(R.string.payment_editor_note_hint),
                    enabled = state.acceptsInput,
                    minLines = 5,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.testTag("payment-note-field")
                )
            }
        }
        // The polite live region lets screen readers announce a new validation message without
        // interrupting other speech.
        if (validationText != null) {
            item {
                VelvitixFormCard(
                    modifier = Modifier
                        .testTag("payment-editor-validation")
                        .semantics { liveRegion = LiveRegionMode.Polite }
                ) {
                    Text(
                        text = validationText,
                        modifier = Modifier.padding(VelvitixSpacing.large),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // Uses the same two operations as the top bar's busy flag, so the inline indicator and the
        // busy save button appear together.
        if (state.operation == PaymentEditorOperation.Saving || state.operation == PaymentEditorOperation.AwaitingRefresh) {
            item {
                // A string from the ledger detail screen is reused here; it serves as both the
                // visible label and the merged row's description.
                val saving = stringResource(R.string.ledger_detail_saving)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {
                            liveRegion = LiveRegionMode.Polite
                            contentDescription = saving
                        }
                        .padding(VelvitixSpacing.large),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Text(saving)
                }
            }
        }
    }
}

/**
 * Generic banner card used for the freshness and archived-client notices. The title and the button
 * are each drawn only when non-null, and onAction defaults to a no-op for cards without an action.
 */
@Composable
internal fun PaymentEditorStatusCard(
    text: String,
    title: String? = null,
    action: String? = null,
    onAction: () -> Unit = {}
) {
    VelvitixFormCard {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
        ) {
            title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
            action?.let {
                TextButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) { Text(it) }
            }
        }
    }
}

@Composable
private fun PaymentEditorLoading() {
    val description = stringResource(R.string.payment_editor_loading)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The spinner has no visible text, so the loading description is attached through
        // semantics for accessibility services.
        CircularProgressIndicator(modifier = Modifier.semantics { contentDescription = description })
    }
}

/**
 * A NOT_FOUND failure shows its own title and message and offers no retry button. Every other
 * failure shows the generic text plus a retry button wired to onRetry.
 */
@Composable
private fun PaymentEditorLoadFailure(failure: PaymentEditorLoadFailure, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(
                if (failure == PaymentEditorLoadFailure.NOT_FOUND) {
                    R.string.payment_editor_not_found_title
                } else {
                    R.string.payment_editor_load_failure_title
                }
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.size(VelvitixSpacing.small))
        Text(
            text = stringResource(
                if (failure == PaymentEditorLoadFailure.NOT_FOUND) {
                    R.string.payment_editor_not_found_message
                } else {
                    R.string.payment_editor_load_failure_message
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        if (failure != PaymentEditorLoadFailure.NOT_FOUND) {
            Spacer(Modifier.size(VelvitixSpacing.large))
            Button(onClick = onRetry) { Text(stringResource(R.string.retry_action)) }
        }
    }
}

/**
 * The when has no else branch, so adding a PaymentEditorValidation constant without a string here
 * fails to compile.
 */
@Composable
private fun paymentValidationMessage(validation: PaymentEditorValidation): String = stringResource(
    when (validation) {
        PaymentEditorValidation.INVALID_AMOUNT -> R.string.payment_editor_invalid_amount
        PaymentEditorValidation.APPOINTMENT_UNAVAILABLE -> R.string.payment_editor_appointment_unavailable
        PaymentEditorValidation.PACKAGE_UNAVAILABLE -> R.string.payment_editor_package_unavailable
        // This reuses the archived-client banner text, so an archived client can show the same
        // sentence in both the banner and the validation card.
        PaymentEditorValidation.CLIENT_ARCHIVED -> R.string.payment_editor_archived_client
        PaymentEditorValidation.CREATE_FAILED -> R.string.payment_editor_create_failure
        PaymentEditorValidation.SAVE_FAILED -> R.string.payment_editor_save_failure
    }
)

/**
 * Caps the editor column on wide screens; the Box centres it within the remaining width.
 */
private val EDITOR_MAX_WIDTH = 720.dp

/** Gap above each form card, separating the editor's sections. */
@Composable
private fun PaymentFormSectionHeaderSpacer() {
    // This spacer is its own list item, so the list's spacedBy(small) gap is added on both sides:
    // the gap above a card totals small + small + small, three times VelvitixSpacing.small.
    Spacer(Modifier.height(VelvitixSpacing.small))
}
