package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.LocalTime
import java.util.Locale

private val EDITOR_MAX_WIDTH = 760.dp

@Composable
fun CalendarBlockEditorScreen(
    state: CalendarBlockEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onTitleChange: (String) -> Unit,
    onAllDayChange: (Boolean) -> Unit,
    onDateChange: (CalendarBlockEditorTemporalField, ScheduleDate) -> Unit,
    onTimeChange: (CalendarBlockEditorTemporalField, LocalTime) -> Unit,
    onNoteChange: (String) -> Unit,
    onSave: () -> Unit,
    onConfirmConflicts: () -> Unit,
    onDismissConflicts: () -> Unit,
    onRequestDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onDismissDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null for Loading and Error, so the top bar and dialogs below treat any unloaded state the
    // same way.
    val screenState = state as? CalendarBlockEditorUiState.Ready

    // The picker currently shown over the form, or null when no picker is open.
    var picker by rememberSaveable { mutableStateOf<CalendarBlockEditorPicker?>(null) }

    // Before a Ready state arrives the mode is unknown, so the edit title is shown as the
    // fallback.
    val title = when (screenState?.mode) {
        CalendarBlockEditorMode.CREATE -> stringResource(R.string.calendar_block_create_title)
        CalendarBlockEditorMode.EDIT,
        null -> stringResource(R.string.calendar_block_edit_title)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("calendar-block-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capped at EDITOR_MAX_WIDTH and centred by the parent Box on wide screens. Only the top
        // and horizontal insets are padded.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar stays visible in every state so the user can always close; save is
            // disabled unless a loaded state allows it.
            CalendarBlockEditorTopBar(
                title = title,
                canSave = screenState?.canSave == true,
                isSaving = screenState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )

            when (state) {
                CalendarBlockEditorUiState.Loading -> {
                    CalendarBlockEditorMessage(
                        message = stringResource(R.string.calendar_block_loading),
                        loading = true,
                    )
                }

                CalendarBlockEditorUiState.Error -> {
                    CalendarBlockEditorMessage(
                        message = stringResource(R.string.calendar_block_load_error),
                        loading = false,
                        actionLabel = stringResource(R.string.calendar_block_retry_action),
                        onAction = onRetryLoad,
                    )
                }

                is CalendarBlockEditorUiState.Ready -> {
                    // The form only asks for a picker; this screen holds which one is open, so it
                    // survives recomposition and saved-state restore.
                    val onPickerRequest: (CalendarBlockEditorPicker) -> Unit = { picker = it }
                    CalendarBlockEditorForm(
                        ready = state,
                        locale = locale,
                        is24Hour = is24Hour,
                        onTitleChange = onTitleChange,
                        onAllDayChange = onAllDayChange,
                        onPickerRequest = onPickerRequest,
                        onNoteChange = onNoteChange,
                        onRequestDelete = onRequestDelete,
                    )
                }
            }
        }
    }

    // Dialogs are only shown over a loaded editor.
    if (screenState != null) {
        // A picker left open while the state drops out of Ready stays remembered and reappears
        // once Ready returns.
        picker?.let { activePicker ->
            val draft = screenState.draft
            val zoneId = screenState.displayZoneId
            // Closing the picker before forwarding the value keeps it from staying open over the
            // updated draft.
            val onDateSelected = { field: CalendarBlockEditorTemporalField, date: ScheduleDate ->
                picker = null
                onDateChange(field, date)
            }
            val onTimeSelected = { field: CalendarBlockEditorTemporalField, time: LocalTime ->
                picker = null
                onTimeChange(field, time)
            }
            val onDismiss = { picker = null }
            CalendarBlockEditorPickerDialog(
                picker = activePicker,
                draft = draft,
                zoneId = zoneId,
                is24Hour = is24Hour,
                onDateSelected = onDateSelected,
                onTimeSelected = onTimeSelected,
                onDismiss = onDismiss,
            )
        }

        // This dialog stays up while any descriptions remain, so confirm and dismiss must lead to
        // a state with an empty list.
        if (screenState.conflictDescriptions.isNotEmpty()) {
            CalendarBlockConflictDialog(
                conflicts = screenState.conflictDescriptions,
                onConfirm = onConfirmConflicts,
                onDismiss = onDismissConflicts,
            )
        }

        // Driven by state rather than local flags, so the delete prompt reappears after
        // recreation.
        if (screenState.isDeleteConfirmationVisible) {
            CalendarBlockDeleteDialog(onConfirm = onConfirmDelete, onDismiss = onDismissDelete)
        }
    }
}
