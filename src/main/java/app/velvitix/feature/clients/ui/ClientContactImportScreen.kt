/*
 * Draws the contact-import flow as a full-screen surface whose content follows the
 * ClientContactImportUiState it is given: a spinner while the picker is open or its result is
 * read, a failure page with retry, or the review list. The screen keeps no state of its own. Every
 * tap leaves through a callback, with the row id where a row is concerned, and the caller updates
 * the state for the screen to redraw. The top bar is always drawn, but its import action appears
 * only in review. An import failure opens as a dialog over the review instead of replacing it.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixRadioRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The review step of a contact import: every read contact is a row that can be left out, and a
 * contact with several numbers needs one of them, or none, chosen before the import.
 */
@Composable
fun ClientContactImportScreen(
    state: ClientContactImportUiState,
    locale: Locale,
    onDismiss: () -> Unit,
    onRetryPicker: () -> Unit,
    onSetIncluded: (Int, Boolean) -> Unit,
    onSelectPhone: (Int, ClientContactPhoneChoice) -> Unit,
    onImport: () -> Unit,
    onDismissFailure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Non-null only in the review state. The top bar flags and the failure dialog all derive from
    // it, so outside review cancel stays enabled, import is hidden and no dialog can show.
    val review = state as? ClientContactImportUiState.Review
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("client-contact-import-screen")
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is capped in width and centred by the surrounding box, so on a wide screen
        // the content stays a readable strip instead of stretching edge to edge.
        Column(Modifier.widthIn(max = CONTACT_IMPORT_MAX_WIDTH).fillMaxSize()) {
            // Cancel is disabled only while an import is running, so the flow cannot be left
            // midway. Import is enabled only when the review state's canImport allows it.
            ClientContactImportTopBar(
                canDismiss = review?.isImporting != true,
                canImport = review?.canImport == true,
                showsImport = review != null,
                onDismiss = onDismiss,
                onImport = onImport,
            )
            // Completed also shows the spinner, so once the import ends this screen shows no
            // content of its own.
            when (state) {
                // The picker is open over this screen, or its result is being read.
                ClientContactImportUiState.Inactive,
                is ClientContactImportUiState.AwaitingPicker,
                ClientContactImportUiState.ReadingSelection,
                is ClientContactImportUiState.Completed -> ClientContactImportLoading()
                is ClientContactImportUiState.ReadFailed -> ClientContactImportReadFailureContent(
                    reason = state.reason,
                    onRetry = onRetryPicker,
                    onDismiss = onDismiss,
                )
                is ClientContactImportUiState.Review -> ClientContactImportReview(
                    state = state,
                    locale = locale,
                    onSetIncluded = onSetIncluded,
                    onSelectPhone = onSelectPhone,
                )
            }
        }
    }
    // The review stays drawn beneath the dialog. The dialog's button and any other dismissal both
    // call onDismissFailure, so the failure is cleared either way.
    if (review != null && review.hasImportFailure) {
        VelvitixConfirmationDialog(
            title = stringResource(R.string.client_contact_import_failure_title),
            message = stringResource(R.string.client_contact_import_failure_message),
            actions = listOf(
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.client_contact_import_failure_action),
                    style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                    testTag = "client-contact-import-failure-dismiss",
                    onClick = onDismissFailure,
                ),
            ),
            onDismiss = onDismissFailure,
            modifier = Modifier.testTag("client-contact-import-failure-dialog"),
        )
    }
}

/**
 * The title's weight pushes cancel and import to the two edges. A long translated title is cut to
 * one line with an ellipsis instead of crowding out the buttons, and the minimum height still lets
 * the bar grow with larger text.
 */
@Composable
private fun ClientContactImportTopBar(
    canDismiss: Boolean,
    canImport: Boolean,
    showsImport: Boolean,
    onDismiss: () -> Unit,
    onImport: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        VelvitixToolbarTextButton(
            title = stringResource(R.string.client_contact_import_cancel_action),
            onClick = onDismiss,
            enabled = canDismiss,
            modifier = Modifier.testTag("client-contact-import-cancel"),
        )
        Text(
            text = stringResource(R.string.client_contact_import_title),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Outside review the action is left out entirely, not just disabled, so the loading and
        // failure pages show only cancel.
        if (showsImport) {
            VelvitixToolbarTextButton(
                title = stringResource(R.string.client_contact_import_add_action),
                onClick = onImport,
                enabled = canImport,
                modifier = Modifier.testTag("client-contact-import-add"),
            )
        }
    }
}

@Composable
private fun ClientContactImportReview(
    state: ClientContactImportUiState.Review,
    locale: Locale,
    onSetIncluded: (Int, Boolean) -> Unit,
    onSelectPhone: (Int, ClientContactPhoneChoice) -> Unit,
) {
    // The long localized date format is built once per locale, not on every recomposition, and one
    // instance is shared by all rows.
    val birthdayFormatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
    }
    val rows = state.rows
    // The per-index row content is built once from the rows, the formatter, the whole state and
    // both callbacks, and the list below then calls it for each index.
    val itemContent = ClientContactImportReviewItemContent(
        items = rows,
        birthdayFormatter = birthdayFormatter,
        state = state,
        onIncludedChange = onSetIncluded,
        onPhoneChoice = onSelectPhone,
    )
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("client-contact-import-review"),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.small,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.xLarge,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // Rows are keyed by id, so a row keeps its place and remembered state when other rows
        // change. Ids must be unique within rows, because the lazy list rejects duplicate keys.
        // The footer's string key cannot collide with these Int ids.
        items(count = rows.size, key = { index -> rows[index].id }) { index -> itemContent(this, index) }
        item(key = "footer") {
            Text(
                text = stringResource(R.string.client_contact_import_footer),
                modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One contact of the review: the include switch with name, birthday and duplicate note, then its
 * number, or a choice among its numbers.
 */
@Composable
internal fun ClientContactImportRow(
    row: ClientContactImportRowUiModel,
    birthdayFormatter: DateTimeFormatter,
    canEdit: Boolean,
    onIncludedChange: (Int, Boolean) -> Unit,
    onPhoneChoice: (Int, ClientContactPhoneChoice) -> Unit,
) {
    // The row id goes into the test tag and back out with every callback, so the caller finds the
    // contact by id and not by its position in the list.
    VelvitixFormCard(modifier = Modifier.testTag("client-contact-import-row-${row.id}")) {
        // The whole upper row toggles inclusion with the checkbox role, so a tap anywhere on the
        // name, birthday or notes flips it. canEdit disables this together with the checkbox and
        // the radio rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = row.isIncluded,
                    enabled = canEdit,
                    role = Role.Checkbox,
                    onValueChange = { included -> onIncludedChange(row.id, included) },
                )
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            ) {
                Text(text = row.name, style = MaterialTheme.typography.bodyLarge)
                // The birthday line appears only when the contact has one, formatted by the shared
                // long-style formatter inside a localized template.
                row.birthday?.let { birthday ->
                    Text(
                        text = stringResource(R.string.client_contact_import_birthday, birthdayFormatter.format(birthday)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A single number, or none, needs no choice and is shown as plain text.
                if (row.phoneNumbers.size <= 1) {
                    // singleOrNull gives the number when there is exactly one and null when there
                    // are none; in that case the without-phone label is shown instead.
                    Text(
                        text = row.phoneNumbers.singleOrNull()
                            ?: stringResource(R.string.client_contact_import_without_phone),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The duplicate note only marks the contact in the error colour; it neither
                // excludes the row nor blocks editing.
                if (row.isPossibleDuplicate) {
                    Text(
                        text = stringResource(R.string.client_contact_import_possible_duplicate),
                        modifier = Modifier.testTag("client-contact-import-duplicate-${row.id}"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The row takes the click; the box only shows the state.
            Checkbox(checked = row.isIncluded, onCheckedChange = null, enabled = canEdit)
        }
        // An excluded contact needs no number, so the choice is hidden until it is included again.
        if (row.isIncluded && row.phoneNumbers.size > 1) {
            // With three numbers, this section draws radio rows for indices 0, 1 and 2, then a
            // fourth row for no number.
            VelvitixFormRowDivider()
            // The prompt turns to the error colour while the choice is still unresolved, which
            // marks the contacts that still need an answer.
            Text(
                text = stringResource(R.string.client_contact_import_choose_phone),
                modifier = Modifier.padding(
                    start = VelvitixSpacing.large,
                    top = VelvitixSpacing.small,
                    end = VelvitixSpacing.large,
                ),
                color = if (row.phoneChoice.isUnresolved) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Choices are sent by position as Phone(index), so the index must still match
            // phoneNumbers when the caller applies it. A radio row is selected when the stored
            // choice equals Phone with that row's index.
            row.phoneNumbers.forEachIndexed { index, phone ->
                VelvitixRadioRow(
                    selected = row.phoneChoice == ClientContactPhoneChoice.Phone(index),
                    label = phone,
                    onClick = { onPhoneChoice(row.id, ClientContactPhoneChoice.Phone(index)) },
                    enabled = canEdit,
                    testTag = "client-contact-import-phone-${row.id}-$index",
                )
            }
            // Choosing no number is an answer of its own, separate from the unresolved state, so a
            // contact with several numbers can still be taken without any.
            VelvitixRadioRow(
                selected = row.phoneChoice == ClientContactPhoneChoice.WithoutPhone,
                label = stringResource(R.string.client_contact_import_without_phone),
                onClick = { onPhoneChoice(row.id, ClientContactPhoneChoice.WithoutPhone) },
                enabled = canEdit,
                testTag = "client-contact-import-without-phone-${row.id}",
            )
        }
    }
}

/**
 * The spinner carries a spoken description, because the indicator by itself gives screen readers
 * nothing to announce.
 */
@Composable
private fun ClientContactImportLoading() {
    val loadingDescription = stringResource(R.string.client_contact_import_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("client-contact-import-loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingDescription },
        )
    }
}

@Composable
private fun ClientContactImportReadFailureContent(
    reason: ClientContactImportReadFailure,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each failure reason selects a title and message resource pair, which is destructured here.
    // All three reasons get the same retry and cancel buttons below.
    val (titleRes, messageRes) = when (reason) {
        ClientContactImportReadFailure.CONTACTS_UNAVAILABLE ->
            R.string.client_contact_import_read_failure_title to R.string.client_contact_import_read_failure_message
        ClientContactImportReadFailure.NO_VALID_CONTACTS ->
            R.string.client_contact_import_no_valid_contacts_title to
                R.string.client_contact_import_no_valid_contacts_message
        ClientContactImportReadFailure.CLIENTS_UNAVAILABLE ->
            R.string.client_contact_import_clients_failure_title to
                R.string.client_contact_import_clients_failure_message
    }
    // A lazy column centres the short message but lets it scroll when large fonts make it taller
    // than the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("client-contact-import-read-failure"),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Text(
                    text = stringResource(titleRes),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(messageRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // Retry calls the picker callback that the top-level screen passed down as
                // onRetryPicker.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.small)
                        .testTag("client-contact-import-retry"),
                ) {
                    Text(stringResource(R.string.client_contact_import_retry_action))
                }
                // Cancel here leaves through the same onDismiss as the cancel button in the top
                // bar.
                OutlinedButton(onClick = onDismiss) {
                    Text(stringResource(R.string.client_contact_import_cancel_action))
                }
            }
        }
    }
}

/**
 * Caps the content width. The box around the column centres the narrower strip.
 */
private val CONTACT_IMPORT_MAX_WIDTH = 760.dp
/**
 * A minimum, not a fixed height, so larger text can still grow the bar.
 */
private val TOP_BAR_HEIGHT = 56.dp
