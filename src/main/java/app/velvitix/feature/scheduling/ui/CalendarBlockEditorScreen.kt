/*
 * Renders the calendar block editor as a stateless Compose screen: the top-level composable
 * switches on the UI state to show a loading message, a load error with retry, or the editable
 * form, and sends every edit back through callbacks. The only state it keeps itself is which date
 * or time picker is open. That state is set from the form's pills, read after the main layout to
 * draw the matching picker dialog, and cleared before a picked value is forwarded. Conflict and
 * delete dialogs are drawn only while the ready state asks for them. Private extensions at the end
 * turn the draft's instants into the dates and times the form and pickers show.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormNoteField
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormTextField
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.designsystem.velvitixSwitchColors
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Tags that UI tests use to find nodes. Several composables below apply the same text as string
 * literals instead of these constants, so changing a value here also means changing the matching
 * literal.
 */
const val CALENDAR_BLOCK_EDITOR_SCREEN_TAG = "calendar-block-editor-screen"

const val CALENDAR_BLOCK_EDITOR_TITLE_TAG = "calendar-block-editor-title"

const val CALENDAR_BLOCK_FORM_TAG = "calendar-block-form"

const val CALENDAR_BLOCK_TITLE_FIELD_TAG = "calendar-block-title-field"

const val CALENDAR_BLOCK_START_DATE_TAG = "calendar-block-start-date"

const val CALENDAR_BLOCK_END_DATE_TAG = "calendar-block-end-date"

const val CALENDAR_BLOCK_START_TIME_TAG = "calendar-block-start-time"

const val CALENDAR_BLOCK_END_TIME_TAG = "calendar-block-end-time"

const val CALENDAR_BLOCK_NOTE_TAG = "calendar-block-note-field"

const val CALENDAR_BLOCK_ALL_DAY_TAG = "calendar-block-all-day-toggle"

const val CALENDAR_BLOCK_SAVE_TAG = "calendar-block-save-button"

const val CALENDAR_BLOCK_DELETE_TAG = "calendar-block-delete-button"

const val CALENDAR_BLOCK_LOADING_TAG = "calendar-block-loading"

const val CALENDAR_BLOCK_LOAD_ERROR_TAG = "calendar-block-load-error"

const val CALENDAR_BLOCK_OPERATION_ERROR_TAG = "calendar-block-operation-error"

const val CALENDAR_BLOCK_CONFLICT_DIALOG_TAG = "calendar-block-conflict-warning"

const val CALENDAR_BLOCK_DELETE_DIALOG_TAG = "calendar-block-delete-confirmation"

const val CALENDAR_BLOCK_DATE_PICKER_TAG = "calendar-block-date-picker"

const val CALENDAR_BLOCK_PICKER_TITLE_TAG = "calendar-block-picker-title"

const val CALENDAR_BLOCK_TIME_PICKER_TAG = "calendar-block-time-picker"

/**
 * Caps the editor column's width on wide screens. The outer Box centres the capped column.
 */
private val EDITOR_MAX_WIDTH: Dp = 760.dp

private val TOP_BAR_MIN_HEIGHT: Dp = 64.dp

/**
 * Minimum height given to the text buttons on this screen, such as retry and delete.
 */
private val MIN_TOUCH_TARGET: Dp = 48.dp

/**
 * Below this available row width, a temporal row stacks its label and pills in a column instead of
 * placing them side by side.
 */
private val STACKED_TEMPORAL_WIDTH: Dp = 420.dp

/**
 * Minimum width of the time pill in the side-by-side layout. The pill has no weight, so it is
 * measured at least this wide before the weighted label and date pill share the remaining space.
 */
private val TIME_CONTROL_MIN_WIDTH: Dp = 88.dp

/**
 * Largest number of conflict descriptions listed by name in the conflict dialog.
 */
private const val MAX_VISIBLE_CONFLICTS = 5

/**
 * At or above this font scale, temporal rows stack whatever the available width is.
 */
private const val LARGE_FONT_SCALE = 1.5f

/**
 * Default lower bound of the date picker's year range. The range is widened when the selected or
 * earliest date falls outside it.
 */
private const val DEFAULT_FIRST_PICKER_YEAR = 1900

private const val DEFAULT_LAST_PICKER_YEAR = 2200

/**
 * Draws the editor for whatever state it is given and calls back for every change. It never edits
 * the draft itself. The picker choice is held in rememberSaveable, so an open picker comes back
 * after the saved state is restored.
 */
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
    // This is null for Loading and Error. The top bar, the title and the dialogs read it so they
    // fall back to a disabled or default look until a draft exists.
    val screenState = state as? CalendarBlockEditorUiState.Ready

    // The picker currently shown over the form, or null when no picker is open.
    var picker by rememberSaveable { mutableStateOf<CalendarBlockEditorPicker?>(null) }

    // The create title appears only for a ready state in CREATE mode. Loading and Error use the
    // edit title because the mode is still unknown.
    val title = when (screenState?.mode) {
        CalendarBlockEditorMode.CREATE -> stringResource(R.string.calendar_block_create_title)
        CalendarBlockEditorMode.EDIT,
        null -> stringResource(R.string.calendar_block_edit_title)
    }

    // Fills the screen with the theme background and centres the width-capped column at the top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("calendar-block-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Applies only the top and horizontal safe-drawing insets here. The form applies its own
        // bottom padding for the navigation bars and the keyboard.
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The null-safe comparisons keep save disabled and not in progress while the state is
            // not ready.
            CalendarBlockEditorTopBar(
                title = title,
                canSave = screenState?.canSave == true,
                isSaving = screenState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )

            // Only the body below the top bar changes between states, so the top bar stays in
            // place across loading, error and ready.
            when (state) {
                CalendarBlockEditorUiState.Loading -> {
                    CalendarBlockEditorMessage(
                        message = stringResource(R.string.calendar_block_loading),
                        loading = true,
                    )
                }

                // The retry action appears only here, because the message composable adds a button
                // only when both a label and a callback are given.
                CalendarBlockEditorUiState.Error -> {
                    CalendarBlockEditorMessage(
                        message = stringResource(R.string.calendar_block_load_error),
                        loading = false,
                        actionLabel = stringResource(R.string.calendar_block_retry_action),
                        onAction = onRetryLoad,
                    )
                }

                is CalendarBlockEditorUiState.Ready -> {
                    // Opening a picker only records which one to show. The dialog itself is
                    // composed further down, outside the column.
                    val onPickerRequest: (CalendarBlockEditorPicker) -> Unit = { picker = it }
                    CalendarBlockEditorForm(
                        state = state,
                        locale = locale,
                        is24Hour = is24Hour,
                        onTitleChange = onTitleChange,
                        onAllDayChange = onAllDayChange,
                        onOpenPicker = onPickerRequest,
                        onNoteChange = onNoteChange,
                        onRequestDelete = onRequestDelete,
                    )
                }
            }
        }
    }

    // Dialogs are only shown over a loaded editor.
    if (screenState != null) {
        // A picker is drawn only while the state is ready. If the state falls back to loading, the
        // saved picker value is not cleared, so the same picker reappears once the state is ready
        // again.
        picker?.let { activePicker ->
            val draft = screenState.draft
            val zoneId = screenState.displayZoneId
            // Each selection first closes the picker and then forwards the value. The dialog
            // therefore leaves on the same recomposition that receives the new draft.
            val onDateSelected = { field: CalendarBlockEditorTemporalField, date: ScheduleDate ->
                picker = null
                onDateChange(field, date)
            }
            val onTimeSelected = { field: CalendarBlockEditorTemporalField, time: LocalTime ->
                picker = null
                onTimeChange(field, time)
            }
            // Dismissing only clears the local picker and reports nothing to the caller.
            val onDismiss = { picker = null }
            CalendarBlockEditorPickerDialog(
                picker = activePicker,
                draft = draft,
                displayZoneId = zoneId,
                is24Hour = is24Hour,
                onSelectDate = onDateSelected,
                onSelectTime = onTimeSelected,
                onDismiss = onDismiss,
            )
        }

        // The dialog stays up for as long as the state carries descriptions. Confirming or
        // dismissing only calls back, so the dialog hides only when a new state arrives with an
        // empty list.
        if (screenState.conflictDescriptions.isNotEmpty()) {
            CalendarBlockConflictDialog(
                descriptions = screenState.conflictDescriptions,
                onConfirm = onConfirmConflicts,
                onDismiss = onDismissConflicts,
            )
        }

        // This dialog also follows the state. Its buttons only call back, and it disappears when
        // the state stops asking for it.
        if (screenState.isDeleteConfirmationVisible) {
            CalendarBlockDeleteDialog(onConfirm = onConfirmDelete, onDismiss = onDismissDelete)
        }
    }
}

/**
 * Shows the close button, the centred title and the save button in one row with a minimum height
 * of 64dp.
 */
@Composable
private fun CalendarBlockEditorTopBar(
    title: String,
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // These strings are read here because stringResource is composable and cannot be called inside
    // the semantics block below.
    val saveDescription = stringResource(R.string.calendar_block_save_action)
    val savingDescription = stringResource(R.string.calendar_block_saving)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Closing is blocked while a save is in progress.
        VelvitixToolbarIconButton(
            R.drawable.ic_close,
            stringResource(R.string.calendar_block_cancel_action),
            onClose,
            enabled = !isSaving,
        )
        // The weight lets the title take all the space between the two buttons, and the centred
        // text keeps it in the middle of that space.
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
        // No content description is passed to the button directly. It is set in the semantics
        // below instead, so a saving state description can be added next to it.
        VelvitixToolbarSaveButton(
            R.drawable.ic_check,
            null,
            onSave,
            Modifier
                .testTag("calendar-block-save-button")
                .semantics {
                    contentDescription = saveDescription
                    // The state description is set only while saving. Otherwise the node carries
                    // just the save description.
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

/**
 * Shows a centred message for the loading and load-error states. The loading flag adds a spinner
 * and picks the test tag. An action button appears only when both a label and a callback are
 * passed.
 */
@Composable
private fun CalendarBlockEditorMessage(
    message: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xxLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            // The spinner carries the message as its description, so screen readers announce the
            // message when they reach it.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(32.dp)
                    .semantics { contentDescription = message },
            )
            Spacer(Modifier.size(VelvitixSpacing.large))
        }
        // One Text serves both states, so its test tag is chosen from the loading flag.
        Text(
            text = message,
            modifier = Modifier.testTag(
                if (loading) "calendar-block-loading" else "calendar-block-load-error",
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.size(VelvitixSpacing.medium))
            TextButton(
                onClick = onAction,
                modifier = Modifier.defaultMinSize(minHeight = MIN_TOUCH_TARGET),
            ) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * Works out the formatted dates and times once per composition and lays out the form as a lazy
 * list of keyed items. The items are: event section, when section, an all-day footer when needed,
 * note section, an operation error when present, and delete in edit mode.
 */
@Composable
private fun CalendarBlockEditorForm(
    state: CalendarBlockEditorUiState.Ready,
    locale: Locale,
    is24Hour: Boolean,
    onTitleChange: (String) -> Unit,
    onAllDayChange: (Boolean) -> Unit,
    onOpenPicker: (CalendarBlockEditorPicker) -> Unit,
    onNoteChange: (String) -> Unit,
    onRequestDelete: () -> Unit,
) {
    // Remembered per locale, so a new formatter is built only when the locale changes. It uses the
    // locale's medium date style.
    val dateFormatter =
        remember(locale) {
            DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale)
        }
    // Rebuilt only when the locale or the 12/24-hour setting changes.
    val timeFormatter =
        remember(locale, is24Hour) {
            systemTimeOfDayFormat(locale, is24Hour).formatter()
        }
    val draft = state.draft
    // All-day drafts are shown in their own zone and timed drafts in the display zone. Dates and
    // times on screen can therefore differ from the same instants seen elsewhere.
    val presentationZoneId = state.presentationZoneId
    // This throws IllegalStateException when the draft has no all-day date and its instant cannot
    // be turned into a ScheduleDate.
    val startDate = draft.displayStartDate(presentationZoneId)
    val endDate = draft.displayEndDate(presentationZoneId)
    // Times are computed for all-day drafts too, but the when card drops them, so no time pill is
    // shown in that case.
    val startTime = draft.startsAt.atZone(presentationZoneId).toLocalTime()
    val endTime = draft.endsAt.atZone(presentationZoneId).toLocalTime()
    // The navigation-bar and keyboard padding keep the last items reachable above both. The large
    // bottom content padding leaves space after the delete button.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("calendar-block-form")
                .navigationBarsPadding()
                .imePadding(),
        contentPadding =
            PaddingValues(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.large,
                end = VelvitixSpacing.large,
                bottom = VelvitixSpacing.jumbo,
            ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // Stable keys let the list keep each item's state when optional items such as the footer
        // or the error appear or disappear.
        item(key = "event-heading") { VelvitixFormSectionLabel(text = stringResource(R.string.calendar_block_event_section)) }
        item(key = "event-card") {
            CalendarBlockEventCard(
                draft = draft,
                enabled = state.inputEnabled,
                onTitleChange = onTitleChange,
                onAllDayChange = onAllDayChange,
            )
        }
        // The extra top padding separates this section from the card above it. The note heading
        // uses the same padding.
        item(key = "when-heading") {
            VelvitixFormSectionLabel(
                text = stringResource(R.string.calendar_block_when_section),
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            )
        }
        item(key = "when-card") {
            CalendarBlockWhenCard(
                isAllDay = draft.isAllDay,
                startDateText = dateFormatter.format(startDate.toLocalDate()),
                endDateText = dateFormatter.format(endDate.toLocalDate()),
                startTimeText = timeFormatter.format(startTime),
                endTimeText = timeFormatter.format(endTime),
                enabled = state.inputEnabled,
                onOpenPicker = onOpenPicker,
            )
        }
        // The footer is added only for all-day drafts, between the when card and the note section.
        if (draft.isAllDay) {
            item(key = "all-day-footer") {
                Text(
                    text = stringResource(R.string.calendar_block_all_day_footer),
                    modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item(key = "note-heading") {
            VelvitixFormSectionLabel(
                text = stringResource(R.string.calendar_block_note_section),
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            )
        }
        item(key = "note-card") {
            CalendarBlockNoteEditor(
                value = draft.note,
                enabled = state.inputEnabled,
                onValueChange = onNoteChange,
            )
        }
        // Present only when the state carries an error message. The polite live region makes
        // screen readers announce the message when it appears, without cutting off current speech.
        state.operationErrorMessage?.let { operationError ->
            item(key = "operation-error") {
                Text(
                    text = operationError,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(VelvitixSpacing.large)
                            .testTag("calendar-block-operation-error")
                            .semantics {
                                error(operationError)
                                liveRegion = LiveRegionMode.Polite
                            },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Delete appears only in EDIT mode. When canDelete is false, the button is disabled and
        // its text is drawn in a muted colour instead of the error colour.
        if (state.mode == CalendarBlockEditorMode.EDIT) {
            item(key = "delete") {
                TextButton(
                    onClick = onRequestDelete,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                            .testTag("calendar-block-delete-button"),
                    enabled = state.canDelete,
                ) {
                    Text(
                        stringResource(R.string.calendar_block_delete_action),
                        color =
                            if (state.canDelete) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                }
            }
        }
    }
}

/**
 * Groups the title field and the all-day toggle in one form card, separated by a divider.
 */
@Composable
private fun CalendarBlockEventCard(
    draft: CalendarBlockEditorDraft,
    enabled: Boolean,
    onTitleChange: (String) -> Unit,
    onAllDayChange: (Boolean) -> Unit,
) {
    VelvitixFormCard {
        CalendarBlockTitleEditor(
            value = draft.title,
            enabled = enabled,
            onValueChange = onTitleChange,
        )
        VelvitixFormRowDivider()
        // The whole row is the toggle, with the switch role, so tapping anywhere on it flips
        // all-day. Its semantics expose the label and the switch state together.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
                    .toggleable(
                        value = draft.isAllDay,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = onAllDayChange,
                    )
                    .testTag("calendar-block-all-day-toggle")
                    .padding(horizontal = VelvitixSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.calendar_block_all_day),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The row handles toggling; the switch only shows the state.
            Switch(
                checked = draft.isAllDay,
                onCheckedChange = null,
                enabled = enabled,
                colors = velvitixSwitchColors(),
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
    }
}

/**
 * Single-line title field with sentence capitalisation and a Done action on the keyboard.
 */
@Composable
private fun CalendarBlockTitleEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    VelvitixFormTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.calendar_block_title_prompt),
        label = stringResource(R.string.calendar_block_title_label),
        enabled = enabled,
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("calendar-block-title-field"),
    )
}

/**
 * Shows the start and end rows. For all-day drafts it switches both labels to the all-day strings
 * and passes null times, so each row shows only its date pill.
 */
@Composable
private fun CalendarBlockWhenCard(
    isAllDay: Boolean,
    startDateText: String,
    endDateText: String,
    startTimeText: String,
    endTimeText: String,
    enabled: Boolean,
    onOpenPicker: (CalendarBlockEditorPicker) -> Unit,
) {
    VelvitixFormCard {
        // The click lambdas are remembered against onOpenPicker, so the rows get the same lambda
        // objects across recompositions unless the callback changes.
        CalendarBlockTemporalRow(
            label =
                stringResource(
                    if (isAllDay) {
                        R.string.calendar_block_all_day_start
                    } else {
                        R.string.calendar_block_timed_start
                    },
                ),
            dateText = startDateText,
            timeText = startTimeText.takeUnless { isAllDay },
            enabled = enabled,
            dateTag = "calendar-block-start-date",
            timeTag = "calendar-block-start-time",
            onDateClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.START_DATE) } },
            onTimeClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.START_TIME) } },
        )
        VelvitixFormRowDivider()
        CalendarBlockTemporalRow(
            label =
                stringResource(
                    if (isAllDay) {
                        R.string.calendar_block_all_day_end
                    } else {
                        R.string.calendar_block_timed_end
                    },
                ),
            dateText = endDateText,
            timeText = endTimeText.takeUnless { isAllDay },
            enabled = enabled,
            dateTag = "calendar-block-end-date",
            timeTag = "calendar-block-end-time",
            onDateClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.END_DATE) } },
            onTimeClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.END_TIME) } },
        )
    }
}

// The temporal row that shows date and time pills, switching between a stacked column
// and a side-by-side row, and the note editor card.


@Composable
private fun CalendarBlockTemporalRow(
    label: String,
    dateText: String,
    timeText: String?,
    enabled: Boolean,
    dateTag: String,
    timeTag: String,
    onDateClick: () -> Unit,
    onTimeClick: () -> Unit,
) {
    // Read outside the layout so the same action labels serve both the stacked and the
    // side-by-side branches.
    val dateDescription = stringResource(R.string.calendar_block_date_action)
    val timeDescription = stringResource(R.string.calendar_block_time_action)
    // BoxWithConstraints provides the available width after the row's padding, which decides the
    // layout below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.large),
    ) {
        // For example, a 360dp width stacks because it is under 420dp. A 600dp width at font scale
        // 1.3 goes side by side. The same 600dp at font scale 1.5 stacks because it reaches the
        // large-font threshold.
        val stackTemporalControls =
            maxWidth < STACKED_TEMPORAL_WIDTH || LocalDensity.current.fontScale >= LARGE_FONT_SCALE
        if (stackTemporalControls) {
            Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
                Text(text = label, style = MaterialTheme.typography.bodyLarge)
                // The description joins the label, the action and the value with commas, so a
                // screen reader hears what the pill is, what tapping does and the current value in
                // one announcement.
                VelvitixFormValuePill(
                    value = dateText,
                    onClick = onDateClick,
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(dateTag),
                    actionLabel = dateDescription,
                    contentDescription = "$label, $dateDescription, $dateText",
                )
                // The time pill is left out when timeText is null, which happens for all-day
                // drafts.
                if (timeText != null) {
                    VelvitixFormValuePill(
                        value = timeText,
                        onClick = onTimeClick,
                        enabled = enabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(timeTag),
                        actionLabel = timeDescription,
                        contentDescription = "$label, $timeDescription, $timeText",
                    )
                }
            }
        } else {
            // In this layout, the unweighted time pill is measured first at its minimum width. The
            // label and the date pill then split the rest 1 to 1.2, so the date pill gets about 55
            // percent of that space.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                VelvitixFormValuePill(
                    value = dateText,
                    onClick = onDateClick,
                    enabled = enabled,
                    modifier = Modifier.weight(1.2f).testTag(dateTag),
                    actionLabel = dateDescription,
                    contentDescription = "$label, $dateDescription, $dateText",
                )
                if (timeText != null) {
                    VelvitixFormValuePill(
                        value = timeText,
                        onClick = onTimeClick,
                        enabled = enabled,
                        modifier = Modifier.widthIn(min = TIME_CONTROL_MIN_WIDTH).testTag(timeTag),
                        actionLabel = timeDescription,
                        contentDescription = "$label, $timeDescription, $timeText",
                    )
                }
            }
        }
    }
}

/**
 * Wraps the note field in a form card with sentence capitalisation. The field reuses the section
 * title as its label.
 */
@Composable
private fun CalendarBlockNoteEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    VelvitixFormCard {
        VelvitixFormNoteField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            label = stringResource(R.string.calendar_block_note_section),
            modifier = Modifier.testTag("calendar-block-note-field"),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
    }
}

/**
 * Turns the open picker into a date or time dialog for the start or end field. It reads the
 * current value from the draft in the same zone the form uses, and passes the chosen value back
 * with its field.
 */
@Composable
private fun CalendarBlockEditorPickerDialog(
    picker: CalendarBlockEditorPicker,
    draft: CalendarBlockEditorDraft,
    displayZoneId: ZoneId,
    is24Hour: Boolean,
    onSelectDate: (CalendarBlockEditorTemporalField, ScheduleDate) -> Unit,
    onSelectTime: (CalendarBlockEditorTemporalField, LocalTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // All-day blocks are edited in their own zone rather than the display zone.
    val editorZoneId = if (draft.isAllDay) draft.zoneId else displayZoneId
    // Date pickers and time pickers share a branch each. The start or end field comes from the
    // picker value.
    when (picker) {
        CalendarBlockEditorPicker.START_DATE,
        CalendarBlockEditorPicker.END_DATE -> {
            val field = picker.field
            // The initial date uses the same helpers as the form, so the picker opens on the date
            // the pill shows.
            val selectedDate =
                if (field == CalendarBlockEditorTemporalField.START) {
                    draft.displayStartDate(editorZoneId)
                } else {
                    draft.displayEndDate(editorZoneId)
                }
            // Only the end picker gets a lower bound, which is the current start date. The start
            // picker has none, so a start date after the end date can still be chosen here.
            val earliestDate =
                if (field == CalendarBlockEditorTemporalField.END) {
                    draft.displayStartDate(editorZoneId)
                } else {
                    null
                }
            // Remembered against the field and the callback, so the dialog gets a stable lambda
            // object.
            val selectDate =
                remember(field, onSelectDate) {
                    { selectedDate: ScheduleDate ->
                        onSelectDate(field, selectedDate)
                    }
                }
            CalendarBlockDatePickerDialog(
                field = field,
                isAllDay = draft.isAllDay,
                selectedDate = selectedDate,
                earliestDate = earliestDate,
                onSelect = selectDate,
                onDismiss = onDismiss,
            )
        }

        CalendarBlockEditorPicker.START_TIME,
        CalendarBlockEditorPicker.END_TIME -> {
            val field = picker.field
            // The hour and minute are read in the editor zone. An all-day draft's time is
            // therefore taken in the draft's own zone.
            val currentTime =
                (if (field == CalendarBlockEditorTemporalField.START) draft.startsAt else draft.endsAt)
                    .atZone(editorZoneId)
                    .toLocalTime()
            val selectTime =
                remember(field, onSelectTime) {
                    { selectedTime: LocalTime ->
                        onSelectTime(field, selectedTime)
                    }
                }
            CalendarBlockTimePickerDialog(
                field = field,
                selectedTime = currentTime,
                is24Hour = is24Hour,
                onSelect = selectTime,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Wraps the Material date picker. It works on UTC-midnight millis internally, limits choices to
 * the earliest date when one is given, and turns the picked day back into a ScheduleDate.
 */
@Composable
private fun CalendarBlockDatePickerDialog(
    field: CalendarBlockEditorTemporalField,
    isAllDay: Boolean,
    selectedDate: ScheduleDate,
    earliestDate: ScheduleDate?,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedLocalDate = selectedDate.toLocalDate()
    val earliestLocalDate = earliestDate?.toLocalDate()
    // Rebuilt only when earliestDate changes. The object reads earliestLocalDate, which is derived
    // from that same value.
    val selectableDates =
        remember(earliestDate) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // The picker passes each candidate day as UTC-midnight millis. Reading it back
                    // at UTC gives that exact calendar day, with no shift from the device's zone.
                    val candidateDate =
                        Instant
                            .ofEpochMilli(utcTimeMillis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                    return earliestLocalDate == null || candidateDate >= earliestLocalDate
                }

                /**
                 * Years before the earliest date's year are not offered. With no earliest date,
                 * every year in the range is selectable.
                 */
                override fun isSelectableYear(year: Int): Boolean = earliestDate == null || year >= earliestDate.year
            }
        }
    // The initial selection is the selected date at UTC midnight, matching the picker's
    // convention. For the year range, a selected year of 1850 with no earliest date gives 1850 to
    // 2200. The Int.MAX_VALUE and Int.MIN_VALUE fallbacks never win the min and max.
    val dateState =
        rememberDatePickerState(
            initialSelectedDateMillis =
                selectedLocalDate
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant()
                    .toEpochMilli(),
            yearRange =
                IntRange(
                    minOf(DEFAULT_FIRST_PICKER_YEAR, selectedDate.year, earliestDate?.year ?: Int.MAX_VALUE),
                    maxOf(DEFAULT_LAST_PICKER_YEAR, selectedDate.year, earliestDate?.year ?: Int.MIN_VALUE),
                ),
            selectableDates = selectableDates,
        )
    // The picker reports the chosen day as UTC midnight millis.
    val pickedDate =
        dateState.selectedDateMillis?.let { selectedMillis ->
            val pickedLocalDate =
                Instant
                    .ofEpochMilli(selectedMillis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
            // createOrNull may yield null. In that case, and whenever nothing is picked, the
            // confirm button is disabled.
            ScheduleDate.createOrNull(
                pickedLocalDate.year,
                pickedLocalDate.monthValue,
                pickedLocalDate.dayOfMonth,
            )
        }
    // Confirm checks the earliest-date rule again on the picked value, in addition to the
    // selectable-dates filter.
    DatePickerDialog(
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_DATE_PICKER),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { pickedDate?.let(onSelect) },
                enabled =
                    pickedDate != null &&
                        (earliestDate == null || pickedDate.toLocalDate() >= earliestDate.toLocalDate()),
            ) {
                Text(stringResource(R.string.calendar_block_picker_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.calendar_block_cancel_action))
            }
        },
    ) {
        DatePicker(state = dateState)
    }
}

/**
 * Lists conflicting items so the user can save anyway or cancel. For example, 7 descriptions show
 * the first 5, each on its own line, followed by a remainder line built with the count 2.
 */
@Composable
private fun CalendarBlockConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the first five conflicts are listed; the rest are summarised as a count.
    val visibleDescriptions = descriptions.take(MAX_VISIBLE_CONFLICTS)
    val hiddenCount = descriptions.size - visibleDescriptions.size
    // Save anyway uses the destructive style and calls onConfirm. Cancel and outside dismissal
    // both call onDismiss.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.calendar_block_conflict_title),
        message =
            buildString {
                // An empty list would give an empty message, but the screen shows this dialog only
                // when the list is not empty.
                append(visibleDescriptions.joinToString("\n"))
                if (hiddenCount > 0) {
                    append('\n')
                    append(
                        stringResource(
                            R.string.calendar_block_conflict_remainder,
                            hiddenCount,
                        ),
                    )
                }
            },
        onDismiss = onDismiss,
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_CONFLICT_DIALOG),
        actions =
            listOf(
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.calendar_block_conflict_save_anyway),
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    onClick = onConfirm,
                    testTag = TEST_TAG_CALENDAR_BLOCK_CONFLICT_CONFIRM,
                ),
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.calendar_block_cancel_action),
                    style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                    onClick = onDismiss,
                    testTag = TEST_TAG_CALENDAR_BLOCK_CONFLICT_CANCEL,
                ),
            ),
    )
}

/**
 * Confirmation dialog for deleting the block. The title is marked as a heading, and the confirm
 * text is drawn in the error colour.
 */
@Composable
private fun CalendarBlockDeleteDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.calendar_block_delete_title),
                modifier = Modifier.semantics { heading() },
            )
        },
        text = { Text(stringResource(R.string.calendar_block_delete_message)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = stringResource(R.string.calendar_block_delete_confirm),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.calendar_block_cancel_action))
            }
        },
        modifier = Modifier.testTag(TEST_TAG_CALENDAR_BLOCK_DELETE_DIALOG),
    )
}

/**
 * Tags used through these constants by the dialogs above. The date picker and conflict dialog
 * values equal the matching CALENDAR_BLOCK tags near the top of the file.
 */
const val TEST_TAG_CALENDAR_BLOCK_DATE_PICKER = "calendar-block-date-picker"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_DIALOG = "calendar-block-conflict-warning"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_CONFIRM = "calendar-block-conflict-confirm"

const val TEST_TAG_CALENDAR_BLOCK_CONFLICT_CANCEL = "calendar-block-conflict-cancel"

const val TEST_TAG_CALENDAR_BLOCK_DELETE_DIALOG = "calendar-block-delete-confirmation"

/**
 * The opt-in is required because rememberTimePickerState and TimeInput are experimental Material 3
 * APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CalendarBlockTimePickerDialog(
    field: CalendarBlockEditorTemporalField,
    selectedTime: LocalTime,
    is24Hour: Boolean,
    onSelect: (LocalTime) -> Unit,
    onDismiss: () -> Unit
) {
    // The state is seeded from the current hour and minute, and the 12 or 24-hour setting controls
    // how TimeInput shows the hour.
    val timePickerState = rememberTimePickerState(
        initialHour = selectedTime.hour,
        initialMinute = selectedTime.minute,
        is24Hour = is24Hour
    )
    // Confirm builds a LocalTime from only the picker's hour and minute, so seconds and
    // nanoseconds in the forwarded value are always zero. The title is chosen from the field,
    // using the same timed start and end strings as the rows.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("calendar-block-time-picker"),
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.calendar_block_cancel_action))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSelect(
                        LocalTime.of(
                            timePickerState.hour,
                            timePickerState.minute
                        )
                    )
                }
            ) {
                Text(text = stringResource(R.string.calendar_block_picker_confirm))
            }
        },
        title = {
            Text(
                text = if (field == CalendarBlockEditorTemporalField.START) {
                    stringResource(R.string.calendar_block_timed_start)
                } else {
                    stringResource(R.string.calendar_block_timed_end)
                },
                modifier = Modifier
                    .testTag("calendar-block-picker-title")
                    .semantics { heading() }
            )
        },
        text = {
            TimeInput(state = timePickerState)
        }
    )
}

/**
 * The same zone rule as the picker dialog: all-day drafts use the draft's own zone, and timed
 * drafts use the state's display zone.
 */
private val CalendarBlockEditorUiState.Ready.presentationZoneId: ZoneId
    get() = if (draft.isAllDay) draft.zoneId else displayZoneId

/**
 * Uses the stored all-day start date when it is set. Otherwise it converts startsAt in the given
 * zone, and it throws IllegalStateException when both are null.
 */
private fun CalendarBlockEditorDraft.displayStartDate(
    presentationZoneId: ZoneId
): ScheduleDate = checkNotNull(
    allDayStartDate ?: ScheduleDate.fromInstantOrNull(
        startsAt,
        presentationZoneId
    )
)

/**
 * Uses the stored inclusive all-day end date first. Otherwise it takes the calendar day of endsAt
 * in the given zone, and it throws IllegalStateException when both are null.
 */
private fun CalendarBlockEditorDraft.displayEndDate(
    presentationZoneId: ZoneId
): ScheduleDate = checkNotNull(
    allDayInclusiveEndDate ?: ScheduleDate.fromInstantOrNull(
        endsAt,
        presentationZoneId
    )
)

/**
 * Builds a java.time date from the year, month and day fields so the formatter and comparisons can
 * use it. LocalDate.of throws DateTimeException for out-of-range fields.
 */
private fun ScheduleDate.toLocalDate(): LocalDate = LocalDate.of(year, month, day)
