/*
 * Compose UI for a weekly work schedule made of dated versions, with an overview screen and an
 * editor screen. WorkScheduleScreen picks one body from WorkScheduleUiState: loading, error,
 * unconfigured, or content that lists the current version, the future versions and an add action.
 * WorkScheduleEditorScreen renders WorkScheduleEditorUiState as an effective-date row and one card
 * per weekday holding time intervals, and sends every data change back through callbacks, so the
 * caller's state owns the draft. The editor keeps only which dialog is open, in saveable state,
 * and resolves that choice against the current draft on each composition before showing the date
 * picker, the time picker or the conflict dialog. Times are minutes of the day, and 1440 marks an
 * interval that ends at midnight at the end of the day.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.designsystem.velvitixSwitchColors
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

/**
 * Test-tag values applied with Modifier.testTag so UI tests can find each part of both screens.
 * Several composables below write the same values as inline string literals, so a tag value must
 * stay equal in both places.
 */
const val WORK_SCHEDULE_EMPTY_CARD_TAG: String = "work-schedule-empty-card"

const val WORK_SCHEDULE_CURRENT_TAG: String = "work-schedule-current"

const val WORK_SCHEDULE_FUTURE_ONLY_TAG: String = "work-schedule-future-only"

const val WORK_SCHEDULE_CONTENT_TAG: String = "work-schedule-content"

const val WORK_SCHEDULE_TITLE_TAG: String = "work-schedule-title"

const val WORK_SCHEDULE_LOADING_TAG: String = "work-schedule-loading"

const val WORK_SCHEDULE_ERROR_TAG: String = "work-schedule-error"

const val WORK_SCHEDULE_RETRY_TAG: String = "work-schedule-retry"

const val WORK_SCHEDULE_CONFIGURE_TAG: String = "work-schedule-configure"

const val WORK_SCHEDULE_UNCONFIGURED_TAG: String = "work-schedule-unconfigured"

const val WORK_SCHEDULE_SCREEN_TAG: String = "work-schedule-screen"

const val WORK_SCHEDULE_EDITOR_SCREEN_TAG: String = "work-schedule-editor-screen"

const val WORK_SCHEDULE_EDITOR_FORM_TAG: String = "work-schedule-editor-form"

const val WORK_SCHEDULE_EDITOR_ERROR_TAG: String = "work-schedule-editor-error"

const val WORK_SCHEDULE_EDITOR_VALIDATION_TAG: String = "work-schedule-editor-validation"

const val WORK_SCHEDULE_EDITOR_TITLE_TAG: String = "work-schedule-editor-title"

const val WORK_SCHEDULE_EFFECTIVE_DATE_TAG: String = "work-schedule-effective-date"

const val WORK_SCHEDULE_TIME_PICKER_TAG: String = "work-schedule-time-picker"

const val WORK_SCHEDULE_CONFLICT_DIALOG_TAG: String = "work-schedule-conflict-warning"

const val WORK_SCHEDULE_TOOLBAR_ADD_TAG: String = "work-schedule-toolbar-add"

const val WORK_SCHEDULE_ADD_VERSION_TAG: String = "work-schedule-add-version"

const val WORK_SCHEDULE_CONFLICT_CANCEL_TAG: String = "work-schedule-conflict-cancel"

const val WORK_SCHEDULE_CONFLICT_CONFIRM_TAG: String = "work-schedule-conflict-confirm"

const val WORK_SCHEDULE_EDITOR_SAVE_TAG: String = "work-schedule-editor-save"

const val WORK_SCHEDULE_EDITOR_LOADING_TAG: String = "work-schedule-editor-loading"

const val WORK_SCHEDULE_DATE_PICKER_TAG: String = "work-schedule-date-picker"

/**
 * Width caps for the overview and editor columns. The outer Box centers the capped column on wide
 * displays, so content stops stretching past these widths.
 */
private val SCREEN_MAX_WIDTH: Dp = 840.dp

private val EDITOR_MAX_WIDTH: Dp = 760.dp

/**
 * Minimum height of both top bars. heightIn lets a bar grow past it when the two-line title needs
 * more room.
 */
private val TOP_BAR_HEIGHT: Dp = 56.dp

/**
 * 48 dp minimum touch size, used for buttons and for the spacer that takes the add action's place
 * in the overview top bar.
 */
private val MIN_TOUCH_TARGET: Dp = 48.dp

private val EMPTY_STATE_ICON_SIZE: Dp = 44.dp

internal val FUTURE_ONLY_ICON_SIZE: Dp = 36.dp

internal val ACTION_ICON_SIZE: Dp = 20.dp

/**
 * Fixed width for the short weekday label, so the time summaries of all weekday rows start in one
 * column.
 */
private val WEEKDAY_LABEL_WIDTH: Dp = 36.dp

/**
 * If an interval editor has less than this width available, its start, end and delete controls are
 * stacked vertically instead of sharing one row.
 */
private val INTERVAL_STACKED_WIDTH: Dp = 420.dp

/**
 * A font scale at or above 1.5 also forces the stacked interval layout, whatever the width.
 */
private const val LARGE_FONT_SCALE: Float = 1.5f

private const val MAX_VISIBLE_CONFLICTS: Int = 5

/**
 * Default year span of the date picker. It widens when the selected or earliest date falls outside
 * it, e.g. an earliest year of 2250 gives 1900..2250.
 */
private const val DEFAULT_FIRST_PICKER_YEAR: Int = 1900

private const val DEFAULT_LAST_PICKER_YEAR: Int = 2200

/**
 * Splits a minute of the day into hour and minute for the time picker, e.g. 570 becomes 9 hours
 * and 30 minutes.
 */
private const val MINUTES_PER_HOUR: Int = 60

/**
 * Minute value meaning the interval runs to the end of the day. It lies outside
 * MINUTE_OF_DAY_RANGE, so it never opens the time picker and is shown as midnight.
 */
private const val END_OF_DAY_MINUTE: Int = 1440

/**
 * Minutes 0 through 1439. The editor passes a minute to the time picker dialog only when it is in
 * this range.
 */
private val MINUTE_OF_DAY_RANGE: IntRange = 0 until END_OF_DAY_MINUTE

/**
 * Overview screen: a top bar plus one body chosen by the state. It holds no state of its own;
 * back, retry, configure, add and edit all leave through the callbacks.
 */
@Composable
fun WorkScheduleScreen(
    state: WorkScheduleUiState,
    locale: Locale,
    is24Hour: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onConfigure: () -> Unit,
    onAddVersion: () -> Unit,
    onEditFutureVersion: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer box fills the window and paints the background. TopCenter alignment centers the
    // width-capped column on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(
                tag = app.velvitix.feature.scheduling.ui.WORK_SCHEDULE_SCREEN_TAG,
            )
            .background(
                color = MaterialTheme.colorScheme.background,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Safe-drawing insets are applied only on the horizontal and top sides here. Each body
        // handles the bottom itself with navigationBarsPadding.
        Column(
            modifier = Modifier
                .widthIn(
                    max = SCREEN_MAX_WIDTH,
                )
                .fillMaxSize()
                .windowInsetsPadding(
                    insets = WindowInsets.safeDrawing.only(
                        sides = WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
                    ),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar sits outside the when, so onBack is wired in every state, including
            // loading and error. Only Content sets showAdd to true.
            app.velvitix.feature.scheduling.ui.WorkScheduleTopBar(
                showAdd = state is WorkScheduleUiState.Content,
                onBack = onBack,
                onAddVersion = onAddVersion,
            )

            // The branches cover Loading, Error, Unconfigured and Content. Loading and
            // Unconfigured are matched by equality, while Error and Content are matched with is
            // because the branch reads their data.
            when (state) {
                WorkScheduleUiState.Loading ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleLoadingState(
                        WORK_SCHEDULE_LOADING_TAG,
                    )

                is WorkScheduleUiState.Error ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleErrorState(
                        state.detail,
                        onRetry,
                    )

                WorkScheduleUiState.Unconfigured ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleUnconfiguredState(
                        onConfigure = onConfigure,
                    )

                is WorkScheduleUiState.Content ->
                    app.velvitix.feature.scheduling.ui.WorkScheduleContent(
                        content = state,
                        locale = locale,
                        is24Hour = is24Hour,
                        onAddVersion = onAddVersion,
                        onEditFutureVersion = onEditFutureVersion,
                    )
            }
        }
    }
}

// Editor screen: lays out the top bar and the form, and shows the date picker,
// the time picker and the conflict dialog on top of it.
@Composable
fun WorkScheduleEditorScreen(
    state: WorkScheduleEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onEffectiveDateChange: (ScheduleDate) -> Unit,
    onDayEnabledChange: (ScheduleWeekday, Boolean) -> Unit,
    onIntervalStartChange: (ScheduleWeekday, UUID, Int) -> Unit,
    onIntervalEndChange: (ScheduleWeekday, UUID, Int) -> Unit,
    onRequestMakeEndEditable: (ScheduleWeekday, UUID) -> Unit,
    onAddInterval: (ScheduleWeekday) -> Unit,
    onDeleteInterval: (ScheduleWeekday, UUID) -> Unit,
    onSave: () -> Unit,
    onConfirmConflicts: () -> Unit,
    onDismissConflicts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Non-null only in the Ready state. In Loading and Error the top bar therefore gets canSave
    // and isSaving as false, and none of the dialogs below are shown.
    val readyState = state as? WorkScheduleEditorUiState.Ready
    // Dialog choices live in rememberSaveable so an open picker survives configuration changes and
    // state restore. They hold only booleans and strings, which the default saver can store.
    var isDatePickerOpen by rememberSaveable { mutableStateOf(false) }
    // The weekday raw value and the interval id are kept as strings. A null here means no time
    // picker is open, and timePickerTarget turns them back into real objects on every composition.
    var selectedIntervalDay by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedIntervalId by rememberSaveable { mutableStateOf<String?>(null) }
    // True when the open time picker edits the interval's end, false when it edits the start.
    var isEditingEnd by rememberSaveable { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("work-schedule-editor-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = EDITOR_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both flags compare against true, so a non-Ready state yields a disabled, idle save
            // action instead of a null-related branch.
            WorkScheduleEditorTopBar(
                canSave = readyState?.canSave == true,
                isSaving = readyState?.isSaving == true,
                onClose = onClose,
                onSave = onSave,
            )
            // Opening a time picker only records the weekday, the interval id and which end was
            // tapped. The dialog is composed after the Box, once that selection resolves to an
            // interval in the current draft.
            when (state) {
                WorkScheduleEditorUiState.Loading -> WorkScheduleLoadingState(
                    testTag = "work-schedule-editor-loading",
                )

                is WorkScheduleEditorUiState.Ready -> WorkScheduleEditorForm(
                    state = state,
                    locale = locale,
                    is24Hour = is24Hour,
                    onOpenEffectiveDate = { isDatePickerOpen = true },
                    onDayEnabledChange = onDayEnabledChange,
                    onOpenTime = { day, intervalId, isEnd ->
                        selectedIntervalDay = day.rawValue
                        selectedIntervalId = intervalId.toString()
                        isEditingEnd = isEnd
                    },
                    onRequestMakeEndEditable = onRequestMakeEndEditable,
                    onAddInterval = onAddInterval,
                    onDeleteInterval = onDeleteInterval,
                )

                is WorkScheduleEditorUiState.Error -> WorkScheduleErrorState(
                    detail = state.detail,
                    onRetry = onRetryLoad,
                    testTag = "work-schedule-editor-error",
                )
            }
        }
    }

    // The date picker needs all three: a Ready state, the open flag, and
    // allowsEffectiveDateEditing. If any of them is false, the dialog is not composed.
    if (readyState != null && isDatePickerOpen && readyState.allowsEffectiveDateEditing) {
        // Choosing a date reports it through onEffectiveDateChange and then closes the dialog.
        // Dismissing only closes it and leaves the draft unchanged.
        WorkScheduleDatePickerDialog(
            selectedDate = readyState.draft.effectiveFrom,
            earliestDate = readyState.earliestEffectiveDate,
            onSelect = {
                onEffectiveDateChange(it)
                isDatePickerOpen = false
            },
            onDismiss = { isDatePickerOpen = false },
        )
    }

    // Null when nothing is selected, when the state isn't Ready, or when the saved weekday or
    // interval is no longer in the draft, e.g. after that interval was deleted. In all those cases
    // no time picker is shown.
    val selectedTimePicker = readyState?.let {
        it.timePickerTarget(
            weekdayRawValue = selectedIntervalDay,
            intervalIdValue = selectedIntervalId,
        )
    }
    selectedTimePicker?.let { timePicker ->
        val minuteOfDay = if (isEditingEnd) {
            timePicker.interval.endMinute
        } else {
            timePicker.interval.startMinute
        }
        // An end of 1440 fails this check, so no dialog opens for a midnight end. That end is
        // changed through onRequestMakeEndEditable from WorkScheduleEndTimeControl instead.
        if (minuteOfDay in MINUTE_OF_DAY_RANGE) {
            // Confirming sends the new minute to the end or start callback, chosen by the same
            // isEditingEnd flag, and then clears the selection so the dialog closes. Dismissing
            // only clears the selection.
            WorkScheduleTimePickerDialog(
                selectedMinute = minuteOfDay,
                isEnd = isEditingEnd,
                is24Hour = is24Hour,
                onSelect = { newMinuteOfDay ->
                    if (isEditingEnd) {
                        onIntervalEndChange(timePicker.weekday, timePicker.interval.id, newMinuteOfDay)
                    } else {
                        onIntervalStartChange(timePicker.weekday, timePicker.interval.id, newMinuteOfDay)
                    }
                    selectedIntervalDay = null
                    selectedIntervalId = null
                },
                onDismiss = {
                    selectedIntervalDay = null
                    selectedIntervalId = null
                },
            )
        }
    }

    // The conflict dialog is driven entirely by the state: it stays up while conflictDescriptions
    // is non-empty. To close it, onConfirmConflicts or onDismissConflicts must empty that list.
    if (readyState != null && readyState.conflictDescriptions.isNotEmpty()) {
        WorkScheduleConflictDialog(
            descriptions = readyState.conflictDescriptions,
            onConfirm = onConfirmConflicts,
            onDismiss = onDismissConflicts,
        )
    }
}

/** Top bar of the work schedule screen with a back action and an optional add action. */
@Composable
private fun WorkScheduleTopBar(
    showAdd: Boolean,
    onBack: () -> Unit,
    onAddVersion: () -> Unit,
) {
    // heightIn keeps the bar at least 56 dp tall but lets it grow when the title wraps to its
    // second line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_back,
            stringResource(R.string.work_schedule_back_action),
            onBack,
        )
        // weight(1f) gives the title all the width between the two side slots. The text is
        // centered, capped at two lines with an ellipsis, and marked as a heading for
        // accessibility navigation.
        Text(
            text = stringResource(R.string.work_schedule_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("work-schedule-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The add action is shown only when the caller passes showAdd, which WorkScheduleScreen
        // sets for the Content state.
        if (showAdd) {
            VelvitixToolbarIconButton(
                R.drawable.ic_add,
                stringResource(R.string.work_schedule_new_action),
                onAddVersion,
                modifier = Modifier.testTag("work-schedule-toolbar-add"),
            )
        } else {
            // Fills the right-hand slot with a 48 dp square when there is no add button, so the
            // centered title keeps its layout in every state.
            Spacer(Modifier.size(MIN_TOUCH_TARGET))
        }
    }
}

/** Editor top bar with a close action and a save action that reports saving progress. */
@Composable
private fun WorkScheduleEditorTopBar(
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // This label is also the save button's content description, so screen readers hear the saving
    // text while a save is running and the save text otherwise.
    val saveText =
        stringResource(
            if (isSaving) {
                R.string.work_schedule_editor_saving
            } else {
                R.string.work_schedule_editor_save_action
            },
        )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Close is disabled while isSaving is true, so onClose cannot be sent while a save is in
        // progress.
        VelvitixToolbarIconButton(
            R.drawable.ic_close,
            stringResource(R.string.work_schedule_editor_cancel_action),
            onClose,
            enabled = !isSaving,
        )
        Text(
            text = stringResource(R.string.work_schedule_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("work-schedule-editor-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The save button gets no description of its own; the semantics modifier supplies
        // saveText. canSave and isSaving are passed through unchanged from the Ready state.
        VelvitixToolbarSaveButton(
            R.drawable.ic_check,
            null,
            onSave,
            Modifier
                .testTag("work-schedule-editor-save")
                .semantics { contentDescription = saveText },
            canSave,
            isSaving,
            false,
        )
    }
}

// Loading and error states shown while the work schedule is being fetched or has failed.

@Composable
private fun WorkScheduleLoadingState(testTag: String) {
    // Resolved before the semantics block because stringResource is composable and cannot be
    // called inside that non-composable lambda.
    val loadingText = stringResource(R.string.work_schedule_loading)
    // The tag is a parameter because both the overview screen and the editor screen use this
    // loading state, each with its own tag.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingText },
        )
    }
}

/**
 * Centered error message with a retry button, used by both screens. The tag defaults to the
 * overview's error tag, and the editor passes its own.
 */
@Composable
private fun WorkScheduleErrorState(
    detail: String?,
    onRetry: () -> Unit,
    testTag: String = "work-schedule-error",
) {
    // A LazyColumn with a single item lets the message scroll when large fonts make it taller than
    // the screen. Center arrangement keeps it in the middle otherwise.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag)
            .navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(EMPTY_STATE_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.error,
                )
                Text(
                    text = stringResource(R.string.work_schedule_load_error_title),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // Only a null detail falls back to the generic load-error string; any non-null
                // detail is shown as given.
                Text(
                    text = detail ?: stringResource(R.string.work_schedule_load_error_message),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // The retry button gets a minimum height of 48 dp, so it stays large enough to tap
                // even if the theme's default is smaller.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.small)
                        .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                        .testTag("work-schedule-retry"),
                ) { Text(stringResource(R.string.work_schedule_retry_action)) }
            }
        }
    }
}

/**
 * Shown when no schedule exists yet. Its single action calls onConfigure.
 */
@Composable
private fun WorkScheduleUnconfiguredState(
    onConfigure: () -> Unit,
) {
    // A one-item LazyColumn for the same reason as in the error state: the card can scroll on
    // small screens or with large fonts, and is centered otherwise.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("work-schedule-unconfigured")
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            AppointmentScheduleEmptyStateCard(
                title = stringResource(R.string.work_schedule_unconfigured_title),
                description = stringResource(R.string.work_schedule_unconfigured_message),
                actionTitle = stringResource(R.string.work_schedule_configure_action),
                heroIcon = AppointmentScheduleEmptyState.CALENDAR_BADGE_CLOCK_HERO,
                onAction = onConfigure,
                actionIcon = VelvitixPrimaryButtonDefaults.CALENDAR_BADGE_CLOCK,
                actionTestTag = "work-schedule-configure",
                modifier =
                    Modifier
                        .testTag("work-schedule-empty-card"),
            )
        }
    }
}

/**
 * Lists the current version, or a future-only card when there is none. Then come the future
 * versions under their own heading, and finally the add-version card and its footer.
 */
@Composable
private fun WorkScheduleContent(
    content: WorkScheduleUiState.Content,
    locale: Locale,
    is24Hour: Boolean,
    onAddVersion: () -> Unit,
    onEditFutureVersion: (UUID) -> Unit,
) {
    // The positional padding is start, top, end, bottom. The bottom uses jumbo instead of large,
    // leaving extra space below the last footer.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("work-schedule-content")
                .navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.large, VelvitixSpacing.large, VelvitixSpacing.large, VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // Copied into a local val so the non-null smart cast carries into the item lambdas below.
        val currentVersion = content.currentVersion
        if (currentVersion != null) {
            // Every item has a key. The fixed string keys and the version ids must stay unique
            // within this list, because LazyColumn does not accept duplicate keys.
            item(key = "current-heading") {
                VelvitixFormSectionLabel(stringResource(R.string.work_schedule_current_section))
            }
            item(key = "current-version") {
                VelvitixFormCard(modifier = Modifier.testTag("work-schedule-current")) {
                    WorkScheduleVersionSummary(
                        days = currentVersion.days,
                        locale = locale,
                        is24Hour = is24Hour,
                        modifier = Modifier.padding(VelvitixSpacing.large),
                    )
                }
            }
            item(key = "current-footer") {
                WorkScheduleSectionFooter(
                    text =
                        stringResource(
                            R.string.work_schedule_current_footer,
                            formatScheduleDate(currentVersion.effectiveFrom, locale),
                        ),
                )
            }
        } else {
            // When there is no current version, this card takes the place of the current heading,
            // card and footer.
            item(key = "future-only") {
                WorkScheduleFutureOnlyState()
            }
        }

        if (content.futureVersions.isNotEmpty()) {
            item(key = "future-heading") {
                VelvitixFormSectionLabel(
                    stringResource(R.string.work_schedule_future_section),
                    Modifier.padding(top = VelvitixSpacing.medium),
                )
            }
            // Keyed by version.id, so rows keep their identity and state when versions are added,
            // removed or reordered.
            items(
                items = content.futureVersions,
                key = { version -> version.id },
            ) { version ->
                val onEdit = remember(onEditFutureVersion, version) { { onEditFutureVersion(version.id) } }
                WorkScheduleFutureVersionRow(version, locale, is24Hour, onEdit)
            }
        }

        // The add-version card sits in the list as well as in the toolbar. Both call the same
        // onAddVersion.
        item(key = "add-version") {
            VelvitixFormCard(
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            ) {
                TextButton(
                    onClick = onAddVersion,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                            .testTag("work-schedule-add-version"),
                    contentPadding = PaddingValues(VelvitixSpacing.large),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_calendar_badge_plus),
                        contentDescription = null,
                        modifier = Modifier.size(ACTION_ICON_SIZE),
                    )
                    Spacer(Modifier.width(VelvitixSpacing.small))
                    Text(
                        stringResource(R.string.work_schedule_add_version_action),
                        textAlign = TextAlign.Start,
                    )
                }
            }
        }
        item(key = "add-version-footer") {
            WorkScheduleSectionFooter(
                text = stringResource(R.string.work_schedule_add_version_footer),
            )
        }
    }
}

/**
 * Card shown in place of the current version when the content has only future versions.
 */
@Composable
internal fun WorkScheduleFutureOnlyState() {
    VelvitixFormCard(modifier = Modifier.testTag("work-schedule-future-only")) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VelvitixSpacing.xLarge),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative; the title and message carry the meaning.
            Icon(
                painterResource(R.drawable.ic_calendar_badge_clock),
                contentDescription = null,
                modifier = Modifier.size(FUTURE_ONLY_ICON_SIZE),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.work_schedule_future_only_title),
                modifier = Modifier.semantics { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.work_schedule_future_only_message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Clickable row that presents one future schedule version,
// with its title, its day summary and an edit icon.
@Composable
internal fun WorkScheduleFutureVersionRow(
    model: WorkScheduleVersionUiModel,
    locale: Locale,
    is24Hour: Boolean,
    onClick: () -> Unit,
) {
    // A Surface with onClick makes the whole row one button. The test tag includes the version id,
    // so each row can be found on its own.
    Surface(
        onClick = onClick,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("work-schedule-future-${model.id}")
                .semantics { role = Role.Button },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(VelvitixSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                Text(
                    text =
                        stringResource(
                            R.string.work_schedule_future_item_title,
                            formatScheduleDate(model.effectiveFrom, locale),
                        ),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                WorkScheduleVersionSummary(model.days, locale, is24Hour)
            }
            // The edit icon has no description; the surface's button role and its text carry the
            // meaning.
            Icon(
                painter = painterResource(R.drawable.ic_edit),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ICON_SIZE),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Prints one line for every ScheduleWeekday entry in sortIndex order, whatever days contains. Each
 * line holds the short weekday label and either the day's intervals or the day-off text.
 */
@Composable
private fun WorkScheduleVersionSummary(
    days: List<WorkScheduleDayDraft>,
    locale: Locale,
    is24Hour: Boolean,
    modifier: Modifier = Modifier,
) {
    // Indexes the days by weekday. If days holds the same weekday twice, associateBy keeps the
    // last one.
    val daysByWeekday = remember(days) { days.associateBy { day -> day.weekday } }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        ScheduleWeekday.entries.sortedBy { weekday -> weekday.sortIndex }.forEach { weekday ->
            val day = daysByWeekday[weekday]
            // Disabled or missing days are shown as days off
            val intervals = if (day != null && day.isEnabled) day.intervals else emptyList()
            // Intervals are sorted by start, then end, before joining. For example, 13:00–17:00
            // and 09:00–12:00 print as "09:00–12:00, 13:00–17:00" in the locale's time format.
            val summary = if (intervals.isEmpty()) {
                stringResource(R.string.work_schedule_day_off)
            } else {
                intervals
                    .sortedWith(compareBy({ it.startMinute }, { it.endMinute }))
                    .joinToString(", ") { interval ->
                        formatScheduleMinute(interval.startMinute, is24Hour, locale) +
                            "\u2013" +
                            formatScheduleMinute(interval.endMinute, is24Hour, locale)
                    }
            }
            // The full weekday name is used for accessibility, while the row shows only the short
            // label.
            val title = scheduleWeekdayTitle(weekday)
            // mergeDescendants with one contentDescription makes a screen reader read "title,
            // summary" as a single item instead of the two separate texts.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) { contentDescription = "$title, $summary" },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = scheduleWeekdayShortTitle(weekday),
                    modifier = Modifier.width(WEEKDAY_LABEL_WIDTH),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Day-off text uses the muted color. The "tnum" font feature requests tabular
                // digits, so times line up from row to row.
                Text(
                    text = summary,
                    color = if (intervals.isEmpty()) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

@Composable
private fun WorkScheduleSectionFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows the draft's effective date. When the date isn't editable, the row gets the locked label
 * and no click handler; enabled is false while a save runs.
 */
@Composable
private fun WorkScheduleEffectiveDateSection(
    date: ScheduleDate,
    locale: Locale,
    editable: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
) {
    VelvitixFormCard {
        VelvitixFormValueRow(
            label =
                stringResource(
                    if (editable) R.string.work_schedule_editor_effective_date
                    else R.string.work_schedule_editor_locked_effective_date,
                ),
            value = formatScheduleDate(date, locale),
            modifier = Modifier.testTag("work-schedule-effective-date"),
            enabled = enabled,
            onClick = if (editable) onOpen else null,
        )
    }
}

/**
 * One weekday card: a working-day switch row, then, for enabled days only, each interval's editor
 * and an add-interval button. All actions go out through callbacks already bound to this weekday.
 */
@Composable
private fun WorkScheduleDayEditor(
    day: WorkScheduleDayDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onDayEnabledChange: (Boolean) -> Unit,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
) {
    VelvitixFormCard(
        modifier = Modifier.testTag("work-schedule-day-${day.weekday.rawValue}"),
    ) {
        // The whole row is toggleable with Role.Switch, so a tap anywhere on it flips the day. It
        // also carries the switch's test tag.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
                    .toggleable(
                        value = day.isEnabled,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = onDayEnabledChange,
                    ).testTag("work-schedule-day-${day.weekday.rawValue}-switch")
                    .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.work_schedule_editor_working_day),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The whole row is toggleable, so the switch itself carries no semantics.
            Switch(
                checked = day.isEnabled,
                onCheckedChange = null,
                modifier = Modifier.clearAndSetSemantics {},
                enabled = enabled,
                colors = velvitixSwitchColors(),
            )
        }

        // A disabled day shows only its switch row. Its intervals are hidden but not removed here,
        // so what happens to them is up to onDayEnabledChange.
        if (day.isEnabled) {
            // An inset divider comes before each interval. The test tag uses the list index, so
            // tags shift when an earlier interval is removed.
            day.intervals.forEachIndexed { index, interval ->
                HorizontalDivider(
                    modifier = Modifier.padding(start = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // canDelete is true only when the day has more than one interval. Through this UI,
                // an enabled day therefore always keeps at least one interval.
                WorkScheduleIntervalEditor(
                    weekday = day.weekday,
                    draft = interval,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    canDelete = day.intervals.size > 1,
                    onOpenTime = onOpenTime,
                    onRequestMakeEndEditable = onRequestMakeEndEditable,
                    onDelete = { onDeleteInterval(interval.id) },
                    modifier = Modifier.testTag("work-schedule-${day.weekday.rawValue}-interval-$index"),
                )
            }

            HorizontalDivider(
                modifier = Modifier.padding(start = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // Adding is possible only when the editor is enabled and the day's canAddInterval
            // allows it.
            TextButton(
                onClick = onAddInterval,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                        .testTag("work-schedule-day-${day.weekday.rawValue}-add-interval"),
                enabled = enabled && day.canAddInterval,
                contentPadding = PaddingValues(VelvitixSpacing.large),
            ) {
                Text(stringResource(R.string.work_schedule_editor_add_interval))
            }
        }
    }
}

/**
 * Start and end controls for one interval, plus a delete button when canDelete is true. The layout
 * switches between a row and a stacked column depending on the available width and the font scale.
 */
@Composable
private fun WorkScheduleIntervalEditor(
    weekday: ScheduleWeekday,
    draft: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    canDelete: Boolean,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints exposes the width this interval actually gets, which decides the layout
    // below.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Lay the controls out in one row only when there is enough width and the font scale is moderate.
        val extremeFontScale = LocalDensity.current.fontScale >= LARGE_FONT_SCALE
        // For example, a 360 dp card stacks the controls; a 600 dp card at font scale 1.3 uses a
        // row; the same card at font scale 1.5 stacks again.
        if (maxWidth >= INTERVAL_STACKED_WIDTH && !extremeFontScale) {
            Row(
                Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Start taps send false and end taps send true as the Boolean of onOpenTime. The
                // click lambdas are remembered per callback and draft, so they are rebuilt
                // whenever the interval changes.
                WorkScheduleTimeControl(
                    label = stringResource(R.string.work_schedule_editor_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onClick = remember(onOpenTime, draft) { { onOpenTime(draft.id, false) } },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-start",
                    modifier = Modifier.weight(1f)
                )
                Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
                WorkScheduleEndTimeControl(
                    interval = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, true) } },
                    onRequestMakeEditable = remember(onRequestMakeEndEditable, draft) {
                        { onRequestMakeEndEditable(draft.id) }
                    },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-end",
                    modifier = Modifier.weight(1f)
                )
                // The delete button is omitted entirely when canDelete is false, so the two time
                // controls share the full width.
                if (canDelete) {
                    WorkScheduleDeleteIntervalButton(
                        enabled = enabled,
                        onDelete = onDelete
                    )
                }
            }
        } else {
            // In the stacked layout each control fills the width, and the delete button is aligned
            // to the end edge.
            Column(
                Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.Start
            ) {
                WorkScheduleTimeControl(
                    label = stringResource(R.string.work_schedule_editor_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onClick = remember(onOpenTime, draft) { { onOpenTime(draft.id, false) } },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-start",
                    modifier = Modifier.fillMaxWidth()
                )
                WorkScheduleEndTimeControl(
                    interval = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, true) } },
                    onRequestMakeEditable = remember(onRequestMakeEndEditable, draft) {
                        { onRequestMakeEndEditable(draft.id) }
                    },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-end",
                    modifier = Modifier.fillMaxWidth()
                )
                if (canDelete) {
                    WorkScheduleDeleteIntervalButton(
                        enabled = enabled,
                        onDelete = onDelete,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
        }
    }
}

/**
 * A labelled pill showing one minute of the day in the user's time format. Tapping it runs
 * onClick.
 */
@Composable
private fun WorkScheduleTimeControl(
    label: String,
    minute: Int,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    VelvitixFormValuePill(
        value = formatScheduleMinute(minute, is24Hour, locale),
        label = label,
        enabled = enabled,
        onClick = onClick,
        modifier = modifier.testTag(testTag),
    )
}

/**
 * End-time control. It is an ordinary time pill unless the end is 1440, which is shown as midnight
 * with a separate change button.
 */
@Composable
private fun WorkScheduleEndTimeControl(
    interval: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onOpenTime: () -> Unit,
    onRequestMakeEditable: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // 1440 minutes is the end of the day, shown as midnight
    if (interval.endMinute != END_OF_DAY_MINUTE) {
        WorkScheduleTimeControl(
            label = stringResource(R.string.work_schedule_editor_interval_end),
            minute = interval.endMinute,
            locale = locale,
            is24Hour = is24Hour,
            enabled = enabled,
            onClick = onOpenTime,
            testTag = testTag,
            modifier = modifier,
        )
        // The early return keeps the midnight pill below from also being composed.
        return
    }

    // A separate accessibility string replaces the visible midnight text as the pill's content
    // description.
    val readableValue = stringResource(R.string.work_schedule_editor_midnight_accessibility)
    // No onClick is passed to this pill. Its only action is the trailing button, which asks the
    // caller to make the end editable rather than opening the time picker.
    VelvitixFormValuePill(
        value = stringResource(R.string.work_schedule_editor_midnight),
        label = stringResource(R.string.work_schedule_editor_interval_end),
        trailing = {
            TextButton(
                onClick = onRequestMakeEditable,
                enabled = enabled,
                modifier = Modifier
                    .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                    .testTag("$testTag-edit"),
                contentPadding = PaddingValues(horizontal = VelvitixSpacing.xSmall),
            ) {
                Text(
                    text = stringResource(R.string.work_schedule_editor_change_midnight),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        },
        contentDescription = readableValue,
        modifier = modifier.testTag(testTag),
    )
}

/**
 * Square 48 dp delete button with a minus glyph instead of an icon; the content description gives
 * screen readers the delete label.
 */
@Composable
private fun WorkScheduleDeleteIntervalButton(
    enabled: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved outside the semantics block, since stringResource cannot run inside it.
    val deleteDescription = stringResource(R.string.work_schedule_editor_delete_interval)
    IconButton(
        onClick = onDelete,
        enabled = enabled,
        modifier = modifier
            .size(MIN_TOUCH_TARGET)
            .semantics { contentDescription = deleteDescription },
    ) {
        // The glyph uses the error color when enabled and the muted color when disabled, so the
        // button looks inactive while a save runs.
        Text(
            text = "−",
            color = if (enabled) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}


/**
 * Date picker limited to dates on or after earliestDate. It works in UTC throughout because the
 * Material date picker reports days as UTC-midnight milliseconds; converting in the device zone
 * could shift the day.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkScheduleDatePickerDialog(
    selectedDate: ScheduleDate,
    earliestDate: ScheduleDate,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedLocalDate = selectedDate.toLocalDate()
    val earliestLocalDate = earliestDate.toLocalDate()
    // Remembered per earliestDate, so the date filter is rebuilt only when the lower bound
    // changes.
    val selectableDates = remember(earliestDate) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // For example, the milliseconds for 2031-03-03T00:00Z map back to 2031-03-03. Any
                // day before earliestLocalDate cannot be selected.
                val date = Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
                return date >= earliestLocalDate
            }

            /**
             * Years before the earliest date's year are also disabled in the year list.
             */
            override fun isSelectableYear(year: Int): Boolean = year >= earliestDate.year
        }
    }
    // The selected date as UTC-midnight milliseconds, the form the picker state expects for its
    // initial value.
    val initialMillis = selectedLocalDate
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
    // The year range always covers both dates. For example, a selected year of 2031 and an
    // earliest year of 2030 keep the default 1900..2200.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = minOf(DEFAULT_FIRST_PICKER_YEAR, selectedDate.year, earliestDate.year)..maxOf(DEFAULT_LAST_PICKER_YEAR, selectedDate.year, earliestDate.year),
        selectableDates = selectableDates,
    )
    // Null when no day is selected or when ScheduleDate.createOrNull rejects the fields; either
    // way the confirm button is disabled.
    val confirmedDate = state.selectedDateMillis?.let { selectedMillis ->
        val localDate = Instant.ofEpochMilli(selectedMillis).atZone(ZoneOffset.UTC).toLocalDate()
        ScheduleDate.createOrNull(localDate.year, localDate.monthValue, localDate.dayOfMonth)
    }

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = confirmedDate != null,
                onClick = { confirmedDate?.let(onSelect) },
            ) {
                Text(stringResource(R.string.work_schedule_editor_picker_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.work_schedule_editor_cancel_action))
            }
        },
        modifier = Modifier.testTag("work-schedule-date-picker"),
    ) {
        DatePicker(
            state = state,
            title = {
                Text(
                    stringResource(R.string.work_schedule_editor_effective_date),
                    modifier = Modifier
                        .padding(start = VelvitixSpacing.xxLarge, top = VelvitixSpacing.large)
                        .semantics { heading() },
                )
            },
        )
    }
}

/**
 * Time picker dialog that edits one minute of the day. The title says whether the start or the end
 * is being edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkScheduleTimePickerDialog(
    selectedMinute: Int,
    isEnd: Boolean,
    is24Hour: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Splits the minute for the picker, e.g. 570 opens at 9:30. The state is remembered from these
    // initial values, so it does not reset when selectedMinute changes while the dialog is open.
    val timeState =
        rememberTimePickerState(
            initialHour = selectedMinute / MINUTES_PER_HOUR,
            initialMinute = selectedMinute % MINUTES_PER_HOUR,
            is24Hour = is24Hour,
        )
    // Confirming turns the picker back into a minute of the day, e.g. 9 hours and 30 minutes give
    // 9 × 60 + 30 = 570.
    AlertDialog(
        modifier = Modifier.testTag("work-schedule-time-picker"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSelect(timeState.hour * MINUTES_PER_HOUR + timeState.minute) },
            ) {
                Text(stringResource(R.string.work_schedule_editor_picker_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.work_schedule_editor_cancel_action))
            }
        },
        title = {
            Text(
                text =
                    stringResource(
                        if (isEnd) {
                            R.string.work_schedule_editor_interval_end
                        } else {
                            R.string.work_schedule_editor_interval_start
                        },
                    ),
                modifier = Modifier.semantics { heading() },
            )
        },
        text = { TimeInput(state = timeState) },
    )
}

/**
 * Confirmation dialog listing schedule conflicts. It offers saving anyway or going back, and the
 * caller's state decides when it closes.
 */
@Composable
fun WorkScheduleConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Shows at most five descriptions. For example, with eight descriptions five are listed and
    // remaining is 3.
    val visibleConflicts = descriptions.take(WorkScheduleConflictVisibleRows)
    val remaining = descriptions.size - visibleConflicts.size
    // One description per line. A remainder line with the count is added only when some were left
    // out, and an empty list gives an empty message.
    val message =
        buildString {
            append(visibleConflicts.joinToString("\n"))
            if (remaining > 0) {
                append('\n')
                append(stringResource(R.string.work_schedule_conflict_remainder, remaining))
            }
        }
    // Dismissing the dialog and pressing cancel both call onDismiss. The save-anyway action uses
    // the destructive style.
    VelvitixConfirmationDialog(
        stringResource(R.string.work_schedule_conflict_title),
        listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.work_schedule_conflict_save_anyway),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "work-schedule-conflict-confirm",
                onClick = onConfirm,
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.work_schedule_conflict_cancel),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = "work-schedule-conflict-cancel",
                onClick = onDismiss,
            ),
        ),
        onDismiss,
        Modifier.testTag("work-schedule-conflict-warning"),
        message = message,
    )
}

/**
 * Number of conflict descriptions listed before the remainder line takes over.
 */
private const val WorkScheduleConflictVisibleRows = 5

/**
 * Maps a draft validation result to its message, or null when the draft is valid.
 */
@Composable
private fun workScheduleValidationText(
    validation: WorkScheduleDraftValidation,
    locale: Locale
): String? {
    // Weekday names are lowercased with the given locale so they read naturally inside the message
    // sentence. DuplicateIntervalId falls back to the generic invalid-draft text.
    return when (validation) {
        WorkScheduleDraftValidation.Valid -> null
        WorkScheduleDraftValidation.UnsupportedTimeZone ->
            stringResource(R.string.work_schedule_validation_unsupported_timezone)
        WorkScheduleDraftValidation.NoWorkingDay ->
            stringResource(R.string.work_schedule_validation_no_working_day)
        is WorkScheduleDraftValidation.MissingHours ->
            stringResource(
                R.string.work_schedule_validation_missing_hours,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.InvalidHours ->
            stringResource(
                R.string.work_schedule_validation_invalid_hours,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.OverlappingIntervals ->
            stringResource(
                R.string.work_schedule_validation_overlapping_intervals,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.DuplicateIntervalId ->
            stringResource(R.string.work_schedule_validation_invalid_draft)
    }
}

/**
 * Full weekday name from resources. The when has no else branch, so any ScheduleWeekday entry
 * without a case here is a compile error.
 */
@Composable
private fun scheduleWeekdayTitle(weekday: ScheduleWeekday): String {
    return stringResource(
        when (weekday) {
            ScheduleWeekday.MONDAY -> R.string.schedule_weekday_monday
            ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_tuesday
            ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_wednesday
            ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_thursday
            ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_friday
            ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_saturday
            ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_sunday
        }
    )
}

/**
 * Short weekday label used in the version summary rows.
 */
@Composable
private fun scheduleWeekdayShortTitle(weekday: ScheduleWeekday): String {
    return stringResource(
        when (weekday) {
            ScheduleWeekday.MONDAY -> R.string.schedule_weekday_short_monday
            ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_short_tuesday
            ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_short_wednesday
            ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_short_thursday
            ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_short_friday
            ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_short_saturday
            ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_short_sunday
        }
    )
}

/**
 * Formats the date in the locale's long style, e.g. "March 3, 2031" in US English.
 */
private fun formatScheduleDate(date: ScheduleDate, locale: Locale): String {
    return DateTimeFormatter
        .ofLocalizedDate(FormatStyle.LONG)
        .withLocale(locale)
        .format(date.toLocalDate())
}

/**
 * Delegates to the shared time-of-day format for this locale and 12- or 24-hour setting.
 */
private fun formatScheduleMinute(
    minute: Int,
    is24Hour: Boolean,
    locale: Locale
): String {
    return systemTimeOfDayFormat(locale = locale, is24Hour = is24Hour)
        .titleOfMinuteOfDay(minute)
}

/**
 * LocalDate.of throws DateTimeException if the year, month and day do not form a real date.
 */
private fun ScheduleDate.toLocalDate(): LocalDate = LocalDate.of(year, month, day)

/**
 * Turns the saved weekday and interval-id strings back into a target, returning null at the first
 * missing or unmatched part so the caller shows no time picker.
 */
private fun WorkScheduleEditorUiState.Ready.timePickerTarget(
    weekdayRawValue: String?,
    intervalIdValue: String?
): WorkScheduleTimePickerTarget? {
    if (weekdayRawValue == null) return null
    // An unknown weekday raw value gives null instead of throwing.
    val weekday = ScheduleWeekday.fromRawValue(weekdayRawValue) ?: return null
    if (intervalIdValue == null) return null
    // A malformed interval id yields no target instead of an exception.
    val intervalId = runCatching { UUID.fromString(intervalIdValue) }.getOrNull() ?: return null
    // If the draft lists the same weekday or interval id more than once, the first match is used.
    val day = draft.days.firstOrNull { it.weekday == weekday } ?: return null
    val interval = day.intervals.firstOrNull { it.id == intervalId } ?: return null

    return WorkScheduleTimePickerTarget(
        weekday = weekday,
        interval = interval
    )
}

// Editor form: effective date header, explanation, a heading and day editor per
// weekday in sort order, then the validation or operation error message.
@Composable
private fun WorkScheduleEditorForm(
    state: WorkScheduleEditorUiState.Ready,
    locale: Locale,
    is24Hour: Boolean,
    onOpenEffectiveDate: () -> Unit,
    onDayEnabledChange: (ScheduleWeekday, Boolean) -> Unit,
    onOpenTime: (ScheduleWeekday, UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (ScheduleWeekday, UUID) -> Unit,
    onAddInterval: (ScheduleWeekday) -> Unit,
    onDeleteInterval: (ScheduleWeekday, UUID) -> Unit,
) {
    // Sorted by sortIndex and remembered per days list, so the sorting is redone only when the
    // list changes.
    val orderedDays = remember(state.draft.days) { state.draft.days.sortedBy { it.weekday.sortIndex } }
    // Computed once per composition because it is needed both for the condition that adds the
    // message item and for the item's text.
    val validationText = workScheduleValidationText(state.validation, locale)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("work-schedule-editor-form")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // Item keys are fixed names plus each weekday's raw value, and the heading key adds a
        // suffix, so each weekday contributes two distinct keys.
        item("effective-date") {
            WorkScheduleEffectiveDateSection(
                date = state.draft.effectiveFrom,
                locale = locale,
                editable = state.allowsEffectiveDateEditing,
                enabled = !state.isSaving,
                onOpen = onOpenEffectiveDate,
            )
        }
        item("editor-explanation") {
            WorkScheduleSectionFooter(stringResource(R.string.work_schedule_editor_explanation))
        }
        // Every control is disabled while isSaving is true, so the draft cannot change during a
        // save.
        orderedDays.forEach { draft ->
            item("${draft.weekday.rawValue}-heading") {
                VelvitixFormSectionLabel(
                    text = scheduleWeekdayTitle(draft.weekday),
                    modifier = Modifier.padding(top = VelvitixSpacing.medium),
                )
            }
            // The Boolean passed on from onOpenTime is true when the end control was tapped,
            // matching isEditingEnd in WorkScheduleEditorScreen.
            item(draft.weekday.rawValue) {
                WorkScheduleDayEditor(
                    day = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = !state.isSaving,
                    onDayEnabledChange = { enabled -> onDayEnabledChange(draft.weekday, enabled) },
                    onOpenTime = { intervalId, isStart -> onOpenTime(draft.weekday, intervalId, isStart) },
                    onRequestMakeEndEditable = { intervalId -> onRequestMakeEndEditable(draft.weekday, intervalId) },
                    onAddInterval = { onAddInterval(draft.weekday) },
                    onDeleteInterval = { intervalId -> onDeleteInterval(draft.weekday, intervalId) },
                )
            }
        }
        // One message slot is used for both kinds of text. An operation error takes precedence
        // over the validation text when both are present.
        if (validationText != null || state.operationErrorMessage != null) {
            item("validation") {
                // When there is no operation error, the condition above guarantees validationText
                // is non-null; orEmpty only satisfies the type.
                val message = state.operationErrorMessage ?: validationText.orEmpty()
                val isOperationError = state.operationErrorMessage != null
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(VelvitixSpacing.large)
                        .testTag("work-schedule-editor-validation")
                        .semantics {
                            // Polite live-region mode makes screen readers announce the message
                            // when it changes. Only operation errors are also marked as errors in
                            // semantics.
                            liveRegion = LiveRegionMode.Polite
                            if (isOperationError) error(message)
                        },
                    color = if (isOperationError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
