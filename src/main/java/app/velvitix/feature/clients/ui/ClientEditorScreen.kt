/*
 * Renders the client editor as a full-screen Compose layout driven entirely by a
 * ClientEditorUiState value and a set of event callbacks, holding no state of its own.
 * ClientEditorScreen derives the editor mode and, when the state is Ready, the ready snapshot.
 * From these it builds a top bar, a body that is a spinner, a load-failure message or the form,
 * and any dialogs the ready state asks for. The top bar and failure content are private helpers.
 * Every user action goes straight out through a callback, so the caller must feed an updated state
 * back in for anything on screen to change.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import java.time.LocalDate
import java.util.Locale

/**
 * Entry point of the editor. Each lambda is forwarded unchanged to the child that raises it. The
 * state alone decides which body and which dialogs appear.
 */
@Composable
fun ClientEditorScreen(
    state: ClientEditorUiState,
    locale: Locale,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onImportantInfoChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onSourceChange: (String) -> Unit,
    onRevealSource: () -> Unit,
    onClearSource: () -> Unit,
    onOpenBirthday: () -> Unit,
    onSelectBirthday: (LocalDate) -> Unit,
    onDismissBirthday: () -> Unit,
    onClearBirthday: () -> Unit,
    onSave: () -> Unit,
    onCancelDuplicate: () -> Unit,
    onSaveDespiteDuplicate: () -> Unit,
    onCancelDiscard: () -> Unit,
    onConfirmDiscard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Inactive carries no mode, so it falls back to Create. Before any client is loaded, the top
    // bar therefore shows the create title and create action label.
    val mode = when (state) {
        ClientEditorUiState.Inactive -> ClientEditorMode.Create
        is ClientEditorUiState.Loading -> state.mode
        is ClientEditorUiState.LoadFailed -> state.mode
        is ClientEditorUiState.Ready -> state.mode
    }
    // Null for every non-Ready state. The null checks below then make save disabled and not busy,
    // and keep all dialogs hidden, until the client is ready.
    val readyState = state as? ClientEditorUiState.Ready
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("client-editor-screen")
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is capped at CLIENT_EDITOR_MAX_WIDTH and centred by the Box's TopCenter
        // alignment. On a 1000dp-wide window the content keeps 760dp with about 120dp of
        // background on each side.
        Column(Modifier.widthIn(max = CLIENT_EDITOR_MAX_WIDTH).fillMaxSize()) {
            ClientEditorTopBar(
                mode = mode,
                saveEnabled = readyState?.canSave == true,
                saving = readyState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )
            // Inactive and Loading share the spinner, so no form is drawn until a Ready state
            // arrives.
            when (state) {
                ClientEditorUiState.Inactive,
                is ClientEditorUiState.Loading -> ClientEditorLoading()
                is ClientEditorUiState.LoadFailed -> {
                    ClientEditorLoadFailureContent(
                        failure = state.failure,
                        onRetry = onRetryLoad,
                    )
                }
                is ClientEditorUiState.Ready -> {
                    ClientEditorForm(
                        state = state,
                        locale = locale,
                        onNameChange = onNameChange,
                        onPhoneChange = onPhoneChange,
                        onImportantInfoChange = onImportantInfoChange,
                        onNoteChange = onNoteChange,
                        onSourceChange = onSourceChange,
                        onRevealSource = onRevealSource,
                        onClearSource = onClearSource,
                        onOpenBirthday = onOpenBirthday,
                        onClearBirthday = onClearBirthday,
                    )
                }
            }
        }
    }
    // The dialogs are declared after the Box, outside the width cap. Each follows its own flag
    // with a separate if, so more than one can be requested in the same frame.
    if (readyState != null && readyState.isBirthdayPickerVisible) {
        ClientBirthdayDialog(
            birthday = readyState.draft.birthday,
            minimumBirthday = readyState.minimumBirthday,
            maximumBirthday = readyState.maximumBirthday,
            onSelect = onSelectBirthday,
            onDismiss = onDismissBirthday,
        )
    }
    // The duplicate warning is driven by the list rather than a flag: any non-empty
    // duplicateMatches shows it, and an empty list hides it.
    if (readyState != null && readyState.duplicateMatches.isNotEmpty()) {
        ClientDuplicateDialog(
            mode = readyState.mode,
            matches = readyState.duplicateMatches,
            onCancel = onCancelDuplicate,
            onConfirm = onSaveDespiteDuplicate,
        )
    }
    if (readyState != null && readyState.isDiscardConfirmationVisible) {
        ClientDiscardDialog(
            onCancel = onCancelDiscard,
            onConfirm = onConfirmDiscard,
        )
    }
}

/**
 * Centred title with a close button at the start and a save button at the end. Both buttons are
 * positioned by alignment inside one Box rather than laid out in a row.
 */
@Composable
private fun ClientEditorTopBar(
    mode: ClientEditorMode,
    saveEnabled: Boolean,
    saving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // Any mode other than Create gets the edit title and the save label instead of the create
    // ones.
    val isCreate = mode is ClientEditorMode.Create
    val title = stringResource(
        if (isCreate) R.string.client_editor_create_title
        else R.string.client_editor_edit_title,
    )
    val saveDescription = stringResource(
        if (isCreate) R.string.client_editor_create_action else R.string.client_editor_save_action,
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        contentAlignment = Alignment.TopStart,
    ) {
        // The horizontal padding of TOP_BAR_TITLE_PADDING on both sides keeps the single-line,
        // ellipsised title clear of the two buttons at the edges. The heading semantics let
        // accessibility services jump to it.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = TOP_BAR_TITLE_PADDING)
                .semantics { heading() },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        // Closing is blocked only while a save is running. It stays available when save is
        // disabled for other reasons.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.client_editor_cancel_action),
            onClick = onClose,
            enabled = !saving,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        // The accessible label is set through the semantics modifier rather than the
        // contentDescription parameter, so it reads as create or save by mode. The test tag lets
        // tests find the button.
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = null,
            onClick = onSave,
            enabled = saveEnabled,
            busy = saving,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .testTag("client-editor-save")
                .semantics { contentDescription = saveDescription },
        )
    }
}

/**
 * Centred spinner whose only text is its content description, so screen readers announce loading.
 */
@Composable
private fun ClientEditorLoading() {
    val loadingDescription = stringResource(R.string.client_editor_loading)
    Box(
        modifier = Modifier.fillMaxSize().testTag("client-editor-loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingDescription },
        )
    }
}

/**
 * Maps a load failure to a title and a message, and offers retry only where loading again could
 * help.
 */
@Composable
private fun ClientEditorLoadFailureContent(
    failure: ClientEditorLoadFailure,
    onRetry: () -> Unit,
) {
    // Only INVALID_STORED_DATA and DATABASE_READ get a retry button. NOT_FOUND and ARCHIVED_CLIENT
    // show a message with no action.
    val canRetry = failure == ClientEditorLoadFailure.INVALID_STORED_DATA ||
        failure == ClientEditorLoadFailure.DATABASE_READ
    // The when covers each failure without an else branch, so a new ClientEditorLoadFailure value
    // will not compile until it is given strings here.
    val (titleRes, messageRes) = when (failure) {
        ClientEditorLoadFailure.NOT_FOUND -> {
            R.string.client_editor_not_found_title to R.string.client_editor_not_found_message
        }
        ClientEditorLoadFailure.ARCHIVED_CLIENT -> {
            R.string.client_editor_archived_title to R.string.client_editor_archived_message
        }
        ClientEditorLoadFailure.INVALID_STORED_DATA,
        ClientEditorLoadFailure.DATABASE_READ -> {
            R.string.client_editor_load_failure_title to R.string.client_editor_load_failure_message
        }
    }
    // A single-item LazyColumn is used so the message and button can scroll when the height is too
    // small. Arrangement.Center centres them when they fit.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("client-editor-load-error"),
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
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(messageRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The extra xSmall spacer is added on top of the column's small spacing,
                // separating the button a little further from the text.
                if (canRetry) {
                    Spacer(Modifier.size(VelvitixSpacing.xSmall))
                    Button(onClick = onRetry) { Text(stringResource(R.string.retry_action)) }
                }
            }
        }
    }
}

/**
 * Preview of the Ready form in create mode with a Russian locale and a pre-filled name. All
 * callbacks are empty, so nothing in it responds to input.
 */
@Preview(widthDp = 420, heightDp = 760, showBackground = true)
@Composable
private fun ClientEditorScreenPreview() {
    VelvitixTheme {
        ClientEditorScreen(
            state = ClientEditorUiState.Ready(
                ClientEditorMode.Create, ClientEditorDraft("Анна Иванова"),
                false, 0L, false,
                LocalDate.of(1900, 1, 1), LocalDate.of(2026, 7, 21),
                true, true, false, false, emptyList(), false, null,
            ),
            locale = Locale.forLanguageTag("ru"),
            onClose = {},
            onRetryLoad = {},
            onNameChange = {},
            onPhoneChange = {},
            onImportantInfoChange = {},
            onNoteChange = {},
            onSourceChange = {},
            onRevealSource = {},
            onClearSource = {},
            onOpenBirthday = {},
            onSelectBirthday = {},
            onDismissBirthday = {},
            onClearBirthday = {},
            onSave = {},
            onCancelDuplicate = {},
            onSaveDespiteDuplicate = {},
            onCancelDiscard = {},
            onConfirmDiscard = {},
        )
    }
}

/**
 * Upper bound on the width of the editor content. Narrower windows use their full width.
 */
private val CLIENT_EDITOR_MAX_WIDTH = 760.dp

/**
 * Minimum top bar height. Taller content, such as a large-font title, can still grow the bar.
 */
private val TOP_BAR_HEIGHT = 56.dp

/**
 * Space reserved on each side of the title for the toolbar buttons.
 */
private val TOP_BAR_TITLE_PADDING = 64.dp
