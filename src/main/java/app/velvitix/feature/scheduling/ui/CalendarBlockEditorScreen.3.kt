package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.LocalTime
import org.koin.androidx.compose.koinViewModel

@Composable
fun CalendarBlockEditorScreen(
    onBack: () -> Unit,
    viewModel: CalendarBlockEditorViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Strings are resolved here because stringResource cannot be called inside the LaunchedEffect
    // bodies or the click callbacks below.
    val initialMessage = stringResource(R.string.calendar_block_loading)
    val savingMessage = stringResource(R.string.calendar_block_saving)
    val saveMessage = stringResource(R.string.calendar_block_save_action)
    val screenDescription = stringResource(R.string.calendar_block_editor_screen_description)
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered per description so the semantics lambda keeps the same identity across
    // recompositions and is rebuilt only when the string changes.
    val screenSemantics: SemanticsPropertyReceiver.() -> Unit = remember(screenDescription) {
        {
            contentDescription = screenDescription
        }
    }
    // The date or time picker currently shown, if any.
    var picker by remember { mutableStateOf<CalendarBlockEditorPicker?>(null) }

    val content = state.content
    // Keyed on the operation, so a new value cancels a snackbar still showing for the previous
    // one. A null value shows nothing.
    LaunchedEffect(state.optimisticOperation) {
        state.optimisticOperation?.let {
            snackbarHostState.showSnackbar(savingMessage)
            viewModel.clearCompletionMessage()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so the message is
    // cleared only afterwards. If the key changes first, this run is cancelled before it clears.
    LaunchedEffect(state.completionMessage) {
        val message = state.completionMessage
        if (message != null) {
            snackbarHostState.showSnackbar(message.asText())
            viewModel.clearCompletionMessage()
        }
    }
    // Runs again only when isCompleted changes, so onBack fires once per transition to true.
    LaunchedEffect(state.isCompleted) {
        if (state.isCompleted) {
            onBack()
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .testTag("calendar-block-editor-screen")
            .semantics(properties = screenSemantics),
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            CalendarBlockEditorTopBar(
                title = content?.let {
                    // While content is null (loading or load error), the title falls back to the
                    // create label.
                    stringResource(
                        when (it.operation) {
                            CalendarBlockEditorOperation.Create -> R.string.calendar_block_action
                            CalendarBlockEditorOperation.Edit -> R.string.calendar_block_edit_action
                        },
                    )
                } ?: stringResource(R.string.calendar_block_action),
                canSave = content?.canSave == true,
                isSaving = content?.isSaving == true,
                onClose = onBack,
                onSave = viewModel::save,
            )
        },
    ) { innerPadding ->
        when {
            content != null -> {
                // The explicit function types choose which onTemporalFieldChanged overload each
                // reference binds to. A bare reference to an overloaded function needs an expected
                // type.
                val onDateChanged: (CalendarBlockEditorTemporalField, ScheduleDate) -> Unit =
                    viewModel::onTemporalFieldChanged
                val onTimeChanged: (CalendarBlockEditorTemporalField, LocalTime) -> Unit =
                    viewModel::onTemporalFieldChanged
                CalendarBlockEditorContent(
                    content = content,
                    picker = picker,
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding()
                        .padding(innerPadding),
                    onPickerChanged = { picker = it },
                    onTypeSelected = viewModel::onTypeSelected,
                    onTitleChanged = viewModel::onTitleChanged,
                    // Selecting a value closes the picker before applying it.
                    onDateSelected = { field: CalendarBlockEditorTemporalField, value: ScheduleDate ->
                        picker = null
                        onDateChanged(field, value)
                    },
                    onTimeSelected = { field: CalendarBlockEditorTemporalField, value: LocalTime ->
                        picker = null
                        onTimeChanged(field, value)
                    },
                    onAllDayChanged = viewModel::onAllDayChanged,
                    onRecurrenceChanged = viewModel::onRecurrenceChanged,
                    onReminderChanged = viewModel::onReminderChanged,
                    onLocationChanged = viewModel::onLocationChanged,
                    onNotesChanged = viewModel::onNotesChanged,
                    onRemove = viewModel::requestRemoval,
                )
            }
            // Content takes precedence over a load error. Because loadErrorMessage is read from
            // another object's property it is not smart-cast, so the safe call and fallback keep
            // the type String.
            state.loadErrorMessage != null -> CalendarBlockEditorMessage(
                message = state.loadErrorMessage?.asText() ?: initialMessage,
                showProgress = false,
                action = saveMessage,
                onAction = viewModel::save,
            )
            else -> CalendarBlockEditorMessage(
                message = initialMessage,
                showProgress = true,
            )
        }
    }

    // Drawn outside the Scaffold and only while a removal is pending. It reuses isSaving so the
    // dialog can show removal in progress.
    content?.pendingRemoval?.let { pendingRemoval ->
        CalendarBlockDeleteConfirmationDialog(
            pendingRemoval = pendingRemoval,
            isRemoving = content.isSaving,
            onConfirm = viewModel::confirmRemoval,
            onDismiss = viewModel::dismissRemoval,
        )
    }
}

@Composable
private fun CalendarBlockEditorTopBar(
    title: String,
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    val saveDescription = stringResource(R.string.calendar_block_save_action)
    val savingDescription = stringResource(R.string.calendar_block_saving)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Closing is disabled while a save is running.
        VelvitixToolbarIconButton(
            R.drawable.ic_close,
            stringResource(R.string.calendar_block_cancel_action),
            onClose,
            enabled = !isSaving,
        )
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("calendar-block-editor-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // The icon has no content description of its own. The save description is set through
        // semantics, and the saving state is added only while isSaving is true.
        VelvitixToolbarSaveButton(
            R.drawable.ic_check,
            null,
            onSave,
            Modifier
                .testTag("calendar-block-save-button")
                .semantics {
                    contentDescription = saveDescription
                    if (isSaving) {
                        stateDescription = savingDescription
                    }
                },
            canSave,
            isSaving,
            false,
        )
    }
}

@Composable
private fun CalendarBlockEditorMessage(
    message: String,
    showProgress: Boolean = false,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xxLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner carries the message as its description so screen readers announce the
        // loading text.
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(32.dp)
                    .semantics { contentDescription = message },
            )
            Spacer(Modifier.size(VelvitixSpacing.large))
        }
        // The test tag tells the loading variant apart from the error variant.
        Text(
            text = message,
            modifier = Modifier.testTag(
                if (showProgress) "calendar-block-loading" else "calendar-block-load-error",
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The button appears only when both a label and a handler are given. The loading variant
        // passes neither.
        if (action != null && onAction != null) {
            Spacer(Modifier.size(VelvitixSpacing.medium))
            TextButton(
                onClick = onAction,
                modifier = Modifier.defaultMinSize(minHeight = MIN_TOUCH_TARGET),
            ) {
                Text(action)
            }
        }
    }
}

/**
 * Matches the standard Material top app bar height, and the row may grow past it.
 */
private val TOP_BAR_MIN_HEIGHT = 64.dp
/**
 * The Material minimum touch target size, applied to the text button's height.
 */
private val MIN_TOUCH_TARGET = 48.dp
