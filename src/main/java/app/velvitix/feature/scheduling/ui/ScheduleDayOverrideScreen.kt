/*
 * Renders an editor for overriding the schedule of one date, in which the user picks a mode and,
 * for custom hours, a list of start and end intervals. The screen holds no schedule data of its
 * own: it draws whatever ScheduleDayOverrideEditorUiState it is given and reports every edit, save
 * and conflict decision through callbacks, so the caller owns the draft. The only local state is
 * which interval's time picker is open, and whether it edits the start or the end. Minutes of day
 * flow from the draft into formatted pills, through the TimeInput dialog as hour and minute, and
 * back out as one minute value. An end of 1,440 (midnight) cannot pass through the picker, so it
 * gets its own pill and a change button.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixRadioRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

// Layout sizes, the font scale, the minute-of-day limits and the test tags for the day override screen.
internal const val SCHEDULE_DAY_OVERRIDE_SCREEN_TAG = "schedule-day-override-screen"
internal const val SCHEDULE_DAY_OVERRIDE_TITLE_TAG = "schedule-day-override-title"
internal const val SCHEDULE_DAY_OVERRIDE_DATE_TAG = "schedule-day-override-date"
internal const val SCHEDULE_DAY_OVERRIDE_FORM_TAG = "schedule-day-override-form"
internal const val SCHEDULE_DAY_OVERRIDE_ADD_INTERVAL_TAG = "schedule-day-override-add-interval"
internal const val SCHEDULE_DAY_OVERRIDE_VALIDATION_TAG = "schedule-day-override-validation"
internal const val SCHEDULE_DAY_OVERRIDE_SAVE_TAG = "schedule-day-override-save"
internal const val SCHEDULE_DAY_OVERRIDE_ERROR_TAG = "schedule-day-override-error"
internal const val SCHEDULE_DAY_OVERRIDE_RETRY_TAG = "schedule-day-override-retry"
internal const val SCHEDULE_DAY_OVERRIDE_LOADING_TAG = "schedule-day-override-loading"
/**
 * Per-interval, per-mode and per-row tags are built inside the composables from interval ids, list
 * indices and enum names, so they are not listed among these constants.
 */
internal const val SCHEDULE_DAY_OVERRIDE_INTERVALS_TAG = "schedule-day-override-intervals"
internal const val SCHEDULE_DAY_OVERRIDE_TIME_PICKER_TAG = "schedule-day-override-time-picker"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_DIALOG_TAG = "schedule-day-override-conflict-warning"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_CONFIRM_TAG = "schedule-day-override-conflict-confirm"
internal const val SCHEDULE_DAY_OVERRIDE_CONFLICT_CANCEL_TAG = "schedule-day-override-conflict-cancel"

/**
 * Minimum size for the retry button, the add button, the midnight change button and the square
 * delete button.
 */
private val MIN_TOUCH_TARGET = 48.dp

/**
 * Caps the form width on wide screens; the outer Box centres the capped column horizontally.
 */
private val SCREEN_MAX_WIDTH = 760.dp
/**
 * Covers 0 through 1,439, so an end minute of 1,440 falls outside it and never opens the time
 * picker. MIDNIGHT_END_MINUTE is a const, so its value is inlined here even though it is declared
 * further down the file.
 */
private val MINUTE_OF_DAY_RANGE = 0 until MIDNIGHT_END_MINUTE

/**
 * Stateless apart from the picker selection: the content shown follows the variant of state, and
 * the time picker and conflict dialog are layered above the content when their conditions hold.
 */
@Composable
fun ScheduleDayOverrideScreen(
    state: ScheduleDayOverrideEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    onIntervalStartChange: (UUID, Int) -> Unit,
    onIntervalEndChange: (UUID, Int) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
    onSave: () -> Unit,
    onConfirmConflicts: () -> Unit,
    onDismissConflicts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Interval whose time is being picked, and whether its end (rather than its start) is picked.
    var editingIntervalIdText by rememberSaveable {
        // The interval id is kept as text and is parsed back on every recomposition by
        // intervalOrNull. If the text no longer matches an interval in the current draft, no
        // picker is shown.
        mutableStateOf<String?>(null)
    }
    // False means the picker edits the start minute, and true means it edits the end minute; it is
    // only read while editingIntervalIdText is set.
    var editingEndMinute by rememberSaveable { mutableStateOf(false) }
    // Null while loading or in error, so every `== true` check below reads as false in those
    // states.
    val readyState = state as? ScheduleDayOverrideEditorUiState.Ready

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("schedule-day-override-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = SCREEN_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With readyState null, both `!= true` comparisons hold, so close stays enabled during
            // loading and error while save is disabled. Example: Ready with isSaving true gives
            // canSave from state, isSaving true and canClose false.
            ScheduleDayOverrideTopBar(
                canSave = readyState?.canSave == true,
                isSaving = readyState?.isSaving == true,
                canClose = readyState?.isSaving != true && readyState?.isSaved != true,
                onClose = onClose,
                onSave = onSave,
            )
            // Only the Ready branch can open the picker: its onOpenTime stores the interval id as
            // text and the start/end flag, and that causes the dialog below to appear on the next
            // recomposition.
            when (state) {
                ScheduleDayOverrideEditorUiState.Loading -> ScheduleDayOverrideLoading()
                ScheduleDayOverrideEditorUiState.Error -> ScheduleDayOverrideError(onRetryLoad)
                is ScheduleDayOverrideEditorUiState.Ready -> ScheduleDayOverrideForm(
                    ready = state,
                    locale = locale,
                    is24Hour = is24Hour,
                    onModeChange = onModeChange,
                    onOpenTime = { intervalId: UUID, isEnd: Boolean ->
                        editingIntervalIdText = intervalId.toString()
                        editingEndMinute = isEnd
                    },
                    onRequestMakeEndEditable = onRequestMakeEndEditable,
                    onAddInterval = onAddInterval,
                    onDeleteInterval = onDeleteInterval,
                )
            }
        }
    }

    // Looked up in the current draft each time, so the picker always starts from the interval's
    // latest minute. A deleted interval or a non-Ready state yields null, and then no dialog is
    // shown.
    val editingInterval = readyState?.draft?.intervals?.intervalOrNull(editingIntervalIdText)
    // Example: for an interval from 540 to 1,020, editing the end gives 1,020 and editing the
    // start gives 540.
    val editingMinute = editingInterval?.let {
        if (editingEndMinute) it.endMinute else it.startMinute
    }
    // Example: an end of 1,440 fails the range check, so tapping cannot open the picker; the
    // midnight pill's change button calls onRequestMakeEndEditable instead.
    if (editingInterval != null && editingMinute != null && editingMinute in MINUTE_OF_DAY_RANGE) {
        // Its TimePickerState is created when the dialog enters composition, so each opening
        // starts from selectedMinute rather than from a previous session's values.
        ScheduleDayOverrideTimePickerDialog(
            selectedMinute = editingMinute,
            isEnd = editingEndMinute,
            is24Hour = is24Hour,
            onSelect = { selected: Int ->
                if (editingEndMinute) {
                    // The interval id was captured when this composition ran. Either branch then
                    // clears editingIntervalIdText, and that closes the dialog.
                    onIntervalEndChange(editingInterval.id, selected)
                } else {
                    onIntervalStartChange(editingInterval.id, selected)
                }
                editingIntervalIdText = null
            },
            onDismiss = { editingIntervalIdText = null },
        )
    }

    // Visibility depends only on conflictDescriptions, so the dialog stays up until the caller's
    // state clears that list after a confirm or a dismiss.
    if (readyState != null && readyState.conflictDescriptions.isNotEmpty()) {
        ScheduleDayOverrideConflictDialog(
            descriptions = readyState.conflictDescriptions,
            onConfirm = onConfirmConflicts,
            onDismiss = onDismissConflicts,
        )
    }
}

/**
 * A close button, a centred title and a save button in one row; enablement comes entirely from the
 * flags computed by the screen.
 */
@Composable
private fun ScheduleDayOverrideTopBar(
  canSave: Boolean,
  isSaving: Boolean,
  canClose: Boolean,
  onClose: () -> Unit,
  onSave: () -> Unit,
) {
  // Kept as a plain value so the semantics lambda below can read it: while a save runs the button
  // is announced with the saving text, and otherwise with the save action.
  val saveLabel =
    stringResource(
      if (isSaving) R.string.schedule_day_override_saving else R.string.schedule_day_override_save_action,
    )
  // The row is at least TOP_BAR_HEIGHT tall, and it grows if the two-line title needs more room.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .heightIn(min = TOP_BAR_HEIGHT)
        .padding(horizontal = VelvitixSpacing.xSmall),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Disabled while a save runs or after it finishes, so the user cannot leave mid-save from this
    // button.
    VelvitixToolbarIconButton(
      iconRes = R.drawable.ic_close,
      contentDescription = stringResource(R.string.schedule_day_override_cancel_action),
      onClick = onClose,
      enabled = canClose,
    )
    // weight(1f) gives the title only the space left between the two buttons, so a long title
    // wraps to two lines and then ellipsizes instead of pushing the buttons off screen.
    Text(
      text = stringResource(R.string.schedule_day_override_title),
      modifier =
        Modifier
          .weight(1f)
          .padding(horizontal = VelvitixSpacing.small)
          .testTag("schedule-day-override-title")
          .semantics { heading() },
      textAlign = TextAlign.Center,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      style = MaterialTheme.typography.titleLarge,
    )
    // contentDescription is null on the button itself, and the semantics modifier supplies
    // saveLabel, so the spoken label follows isSaving.
    VelvitixToolbarSaveButton(
      iconRes = R.drawable.ic_check,
      contentDescription = null,
      onClick = onSave,
      enabled = canSave,
      busy = isSaving,
      modifier =
        Modifier
          .testTag("schedule-day-override-save")
          .semantics { contentDescription = saveLabel },
    )
  }
}

/**
 * Centred spinner shown while the override is loading.
 */
@Composable
private fun ScheduleDayOverrideLoading() {
  val loadingLabel = stringResource(R.string.schedule_day_override_loading)
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .testTag("schedule-day-override-loading")
        .navigationBarsPadding(),
    contentAlignment = Alignment.Center,
  ) {
    // The spinner has no visible text, so the loading string is set as its content description for
    // screen readers.
    CircularProgressIndicator(
      modifier = Modifier.semantics { contentDescription = loadingLabel },
    )
  }
}

/**
 * Minimum height of the top bar row.
 */
private val TOP_BAR_HEIGHT = 56.dp

/**
 * Size of the warning icon in the load error view.
 */
private val ERROR_ICON_SIZE = 44.dp

// Full-screen load error with a retry button.
@Composable
private fun ScheduleDayOverrideError(
    onRetry: () -> Unit,
) {
    // A lazy list is used so that the centred content can scroll when it does not fit, for example
    // on short screens or with large fonts; Arrangement.Center centres it when it does fit.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("schedule-day-override-error")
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
                // The icon is decorative, with a null description; the heading text below carries
                // the meaning.
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(ERROR_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.error,
                )
                Text(
                    text = stringResource(R.string.schedule_day_override_load_error_title),
                    modifier = Modifier.semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(R.string.schedule_day_override_load_error_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The extra top padding separates the button from the message, beyond the column's
                // own small spacing.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.small)
                        .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                        .testTag("schedule-day-override-retry"),
                ) {
                    Text(text = stringResource(R.string.schedule_day_override_retry_action))
                }
            }
        }
    }
}

/**
 * Wraps the form items in a padded lazy list and decides once whether the fields accept input.
 */
@Composable
private fun ScheduleDayOverrideForm(
    ready: ScheduleDayOverrideEditorUiState.Ready,
    locale: Locale,
    is24Hour: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
) {
    // Editing is locked while a save is running or after it has finished.
    val isEditable = !ready.isSaving && !ready.isSaved
    // Resolved here because stringResource needs a composable context, and the LazyListScope
    // builder it is passed to is not one outside its item blocks.
    val validationMessage = scheduleDayOverrideValidationMessage(ready.draft.validation)
    // The bottom padding is larger than the other sides, so the last item can scroll clear of the
    // navigation bar inset.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("schedule-day-override-form")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // Every editing control receives the same enabled flag, so all inputs lock together.
        scheduleDayOverrideFormItems(
            ready = ready,
            validationMessage = validationMessage,
            locale = locale,
            is24Hour = is24Hour,
            enabled = isEditable,
            onModeChange = onModeChange,
            onOpenTime = onOpenTime,
            onRequestMakeEndEditable = onRequestMakeEndEditable,
            onAddInterval = onAddInterval,
            onDeleteInterval = onDeleteInterval,
        )
    }
}

// List items of the day override form: date label, mode picker, explanation,
// custom-hours intervals and the validation/operation error message.
private fun LazyListScope.scheduleDayOverrideFormItems(
    ready: ScheduleDayOverrideEditorUiState.Ready,
    validationMessage: String?,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
) {
    // Stable keys let the list keep per-item state when the interval items appear or disappear as
    // the mode changes.
    item(key = "target-date") {
        VelvitixFormSectionLabel(
            text = formatScheduleDayOverrideDate(ready.draft.targetDate, locale),
            modifier = Modifier.testTag("schedule-day-override-date"),
        )
    }
    // The picker takes the current mode from the draft; a selection goes only to onModeChange, and
    // the highlighted row changes when the caller sends new state.
    item(key = "modes") {
        ScheduleDayOverrideModePicker(ready.draft.mode, enabled, onModeChange)
    }
    // The explanation text changes with the selected mode.
    item(key = "mode-explanation") {
        Text(
            scheduleDayOverrideModeExplanation(ready.draft.mode),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        )
    }
    // Only CUSTOM_HOURS shows the interval section. This code hides the section for other modes
    // but does not change the draft's intervals.
    if (ready.draft.mode == ScheduleDayOverrideMode.CUSTOM_HOURS) {
        item(key = "intervals-heading") {
            VelvitixFormSectionLabel(
                text = stringResource(R.string.schedule_day_override_intervals_section),
                modifier = Modifier.padding(top = VelvitixSpacing.medium),
            )
        }
        // The whole interval card is one lazy item, so all interval rows are composed together
        // rather than one item per interval.
        item(key = "intervals") {
            ScheduleDayOverrideIntervals(
                ready.draft,
                locale,
                is24Hour,
                enabled,
                onOpenTime,
                onRequestMakeEndEditable,
                onAddInterval,
                onDeleteInterval,
            )
        }
    }
    // Shown when either message exists. The two cannot be shown at the same time, because one text
    // slot serves both.
    if (validationMessage != null || ready.operationErrorMessage != null) {
        item(key = "validation") {
            // An operation error takes precedence. Example: with both an operation error and an
            // overlap message present, only the operation error is shown, in the error colour.
            val errorMessage = ready.operationErrorMessage ?: validationMessage.orEmpty()
            val hasOperationError = ready.operationErrorMessage != null
            Text(
                text = errorMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(VelvitixSpacing.large)
                    .testTag("schedule-day-override-validation")
                    .semantics {
                        // A polite live region announces a changed message after current speech
                        // instead of interrupting it.
                        liveRegion = LiveRegionMode.Polite
                        if (hasOperationError) {
                            // Only operation errors are marked as errors for accessibility;
                            // validation hints stay in the secondary text colour.
                            error(errorMessage)
                        }
                    },
                color = if (hasOperationError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One radio row for each ScheduleDayOverrideMode entry, inside a card and in declaration order.
 */
@Composable
private fun ScheduleDayOverrideModePicker(
    mode: ScheduleDayOverrideMode,
    enabled: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
) {
    VelvitixFormCard {
        // A divider goes before every row except the first, so n entries get n-1 dividers.
        ScheduleDayOverrideMode.entries.forEachIndexed { index, option ->
            if (index > 0) VelvitixFormRowDivider()
            // Locale.ROOT keeps the lowercasing independent of the device locale. Example:
            // CUSTOM_HOURS gives "schedule-day-override-mode-custom_hours".
            val tag = "schedule-day-override-mode-${option.name.lowercase(Locale.ROOT)}"
            // Keyed on onModeChange and option, so the row keeps the same click lambda across
            // recompositions and only gets a new one when the callback or entry changes.
            val onClick = remember(onModeChange, option) { { onModeChange(option) } }
            // selectable comes before padding in the chain, so the whole row, padding included, is
            // one click target that is announced as a radio button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = VelvitixFormRowDefaults.minHeight)
                    .selectable(
                        selected = option == mode,
                        enabled = enabled,
                        onClick = onClick,
                        role = Role.RadioButton,
                    )
                    .testTag(tag)
                    .padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = 0.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) pushes the radio button to the row's end and lets long titles take
                // the remaining width.
                Text(
                    text = scheduleDayOverrideModeTitle(option),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // onClick is null and its semantics are cleared, so the row stays the only
                // focusable and clickable element and screen readers announce each option once.
                RadioButton(
                    selected = option == mode,
                    onClick = null,
                    modifier = Modifier.clearAndSetSemantics { },
                    enabled = enabled,
                )
            }
        }
    }
}

// The mode picker's content and the interval list with its interval rows.


@Composable
private fun ScheduleDayOverrideIntervals(
    draft: ScheduleDayOverrideDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
) {
    // Lists the intervals, then a divider and the add button, all in one card.
    VelvitixFormCard(
        modifier = Modifier.testTag("schedule-day-override-intervals"),
    ) {
        // Row tags use the list index, and the controls inside use the interval id, so tests can
        // address a row either by position or by id.
        draft.intervals.forEachIndexed { index, interval ->
            if (index > 0) VelvitixFormRowDivider()
            // The delete button is hidden while only one interval remains. Example: with two
            // intervals both rows show it, and after one is deleted the other loses it.
            val canDelete = draft.intervals.size > 1
            // The delete lambda is remembered per interval value, so a row gets a new lambda only
            // when its interval or the callback changes.
            val onDelete = remember(onDeleteInterval, interval) { { onDeleteInterval(interval.id) } }
            ScheduleDayOverrideIntervalRow(
                draft = interval,
                locale = locale,
                is24Hour = is24Hour,
                enabled = enabled,
                intervalModifier = Modifier.fillMaxWidth().testTag("schedule-day-override-interval-$index"),
                onTimeClick = onOpenTime,
                onEndClick = onRequestMakeEndEditable,
                showDelete = canDelete,
                onDelete = onDelete,
            )
        }
        // The divider separates the last interval from the add button and is left out when there
        // are no intervals above it.
        if (draft.intervals.isNotEmpty()) {
            HorizontalDivider(
                modifier = Modifier.padding(start = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
        // Also disabled when the draft reports that no more intervals can be added.
        TextButton(
            onClick = onAddInterval,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                .testTag("schedule-day-override-add-interval"),
            enabled = enabled && draft.canAddInterval,
            contentPadding = PaddingValues(VelvitixSpacing.large),
        ) {
            // Decorative icon; the button's text names the action.
            Icon(
                painter = painterResource(R.drawable.ic_add),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ICON_SIZE),
            )
            Spacer(Modifier.width(VelvitixSpacing.small))
            Text(stringResource(R.string.schedule_day_override_add_interval))
        }
    }
}

// Lays out the start and end time controls and an optional delete button; the controls
// are stacked vertically on narrow widths or large font scales.
@Composable
private fun ScheduleDayOverrideIntervalRow(
    draft: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    intervalModifier: Modifier,
    onTimeClick: (UUID, Boolean) -> Unit,
    onEndClick: (UUID) -> Unit,
    showDelete: Boolean,
    onDelete: () -> Unit,
) {
    // BoxWithConstraints exposes the row's measured maxWidth, which decides between the stacked
    // and the side-by-side layout.
    BoxWithConstraints(intervalModifier) {
        val density = LocalDensity.current
        // Example: a width of 400dp stacks; 500dp at font scale 1.5 also stacks; 500dp at font
        // scale 1.0 uses the single row.
        if (maxWidth < INTERVAL_STACKED_WIDTH || density.fontScale >= LARGE_TEXT_STACKED_FONT_SCALE) {
            // Stacked layout: start, end and delete go one per line, with the delete button pushed
            // to the trailing edge.
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // false marks a start edit for the screen's picker state.
                ScheduleDayOverrideTimeControl(
                    label = stringResource(R.string.schedule_day_override_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onClick = { onTimeClick(draft.id, false) },
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "schedule-day-override-${draft.id}-start",
                )
                // The end control either opens the picker, through onTimeClick with true, or, for
                // a midnight end, asks the caller to make the end editable.
                ScheduleDayOverrideEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = { onTimeClick(draft.id, true) },
                    onRequestMakeEditable = { onEndClick(draft.id) },
                    testTag = "schedule-day-override-${draft.id}-end",
                    modifier = Modifier.fillMaxWidth(),
                )
                if (showDelete) {
                    ScheduleDayOverrideDeleteIntervalButton(
                        intervalId = draft.id,
                        enabled = enabled,
                        onDelete = onDelete,
                        modifier = Modifier.align(Alignment.End),
                    )
                }
            }
        } else {
            // Side-by-side layout: the two controls share the width equally around a dash, with
            // the delete button last.
            Row(
                modifier = Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same start control as the stacked layout, but weighted to half of the free width
                // instead of the full width.
                ScheduleDayOverrideTimeControl(
                    label = stringResource(R.string.schedule_day_override_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onClick = { onTimeClick(draft.id, false) },
                    modifier = Modifier.weight(1f),
                    testTag = "schedule-day-override-${draft.id}-start",
                )
                Text(
                    text = "—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ScheduleDayOverrideEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = { onTimeClick(draft.id, true) },
                    onRequestMakeEditable = { onEndClick(draft.id) },
                    testTag = "schedule-day-override-${draft.id}-end",
                    modifier = Modifier.weight(1f),
                )
                if (showDelete) {
                    ScheduleDayOverrideDeleteIntervalButton(
                        intervalId = draft.id,
                        enabled = enabled,
                        onDelete = onDelete,
                    )
                }
            }
        }
    }
}

// Shows one minute value as a clickable pill.
@Composable
private fun ScheduleDayOverrideTimeControl(
    label: String,
    minute: Int,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // The text is produced by the shared system time format for the given locale and 12- or
    // 24-hour setting.
    val valueText = formatScheduleDayOverrideMinute(minute, is24Hour, locale)
    // A monospace font keeps the time digits in a fixed width, so the pills do not shift width as
    // values change.
    VelvitixFormValuePill(
        value = valueText,
        modifier = modifier.testTag(testTag),
        label = label,
        enabled = enabled,
        onClick = onClick,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Font scale at or above which interval rows stack, whatever the width.
 */
private const val LARGE_TEXT_STACKED_FONT_SCALE = 1.5f

/**
 * Row width below which interval rows stack.
 */
private val INTERVAL_STACKED_WIDTH = 420.dp

// An interval ending at this minute ends at midnight of the next day.
private const val MIDNIGHT_END_MINUTE = 1_440

/**
 * Chooses between a normal time pill and a fixed midnight pill, depending on the interval's end
 * minute.
 */
@Composable
private fun ScheduleDayOverrideEndTimeControl(
    draft: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    onOpenTime: () -> Unit,
    onRequestMakeEditable: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // Any end other than 1,440 is an ordinary minute of day and opens the picker when tapped.
    if (draft.endMinute != MIDNIGHT_END_MINUTE) {
        ScheduleDayOverrideTimeControl(
            label = stringResource(R.string.schedule_day_override_interval_end),
            minute = draft.endMinute,
            locale = locale,
            is24Hour = is24Hour,
            enabled = enabled,
            onClick = onOpenTime,
            testTag = testTag,
            modifier = modifier,
        )
    } else {
        // Screen readers hear this label instead of the short midnight text shown in the pill.
        val midnightAccessibilityLabel = stringResource(R.string.schedule_day_override_midnight_accessibility)
        // This pill gets no onClick, so tapping its value does nothing; the only action is the
        // trailing change button.
        VelvitixFormValuePill(
            value = stringResource(R.string.schedule_day_override_midnight),
            modifier = modifier.testTag(testTag),
            label = stringResource(R.string.schedule_day_override_interval_end),
            contentDescription = midnightAccessibilityLabel,
            fontFamily = FontFamily.Monospace,
        ) {
            // The change button does not open the picker. It calls onRequestMakeEditable, and the
            // caller decides what end value comes next.
            TextButton(
                onClick = onRequestMakeEditable,
                modifier = Modifier
                    .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                    .testTag("$testTag-edit"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = VelvitixSpacing.xSmall),
            ) {
                Text(text = stringResource(R.string.schedule_day_override_change_midnight))
            }
        }
    }
}

/**
 * A square icon button that removes one interval; its label comes from semantics rather than from
 * the glyph.
 */
@Composable
private fun ScheduleDayOverrideDeleteIntervalButton(
    intervalId: UUID,
    enabled: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val deleteIntervalLabel = stringResource(R.string.schedule_day_override_delete_interval)
    // size(MIN_TOUCH_TARGET) makes the button a 48dp square in both layouts, and its tag includes
    // the interval id.
    IconButton(
        onClick = onDelete,
        modifier = modifier
            .size(MIN_TOUCH_TARGET)
            .testTag("schedule-day-override-${intervalId}-delete")
            .semantics { contentDescription = deleteIntervalLabel },
        enabled = enabled,
    ) {
        // The glyph is the Unicode minus sign, drawn as bold text in place of an icon.
        Text(
            text = "\u2212",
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
 * A Material3 TimeInput dialog that edits one minute of day, split into hour and minute.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScheduleDayOverrideTimePickerDialog(
    selectedMinute: Int,
    isEnd: Boolean,
    is24Hour: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Example: selectedMinute 570 gives hour 9 and minute 30. Callers only pass values from 0 to
    // 1,439, so the hour stays within 0 to 23.
    val timeState = rememberTimePickerState(
        initialHour = selectedMinute / 60,
        initialMinute = selectedMinute % 60,
        is24Hour = is24Hour,
    )

    // Confirm rebuilds the minute as hour * 60 + minute, for example 21:45 gives 1,305. The
    // largest reachable value is 23 * 60 + 59 = 1,439, so the picker can never produce the
    // midnight end of 1,440.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSelect(timeState.hour * 60 + timeState.minute) }) {
                Text(text = stringResource(R.string.schedule_day_override_picker_confirm))
            }
        },
        modifier = Modifier.testTag("schedule-day-override-time-picker"),
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.schedule_day_override_cancel_action))
            }
        },
        title = {
            Text(
                text = stringResource(
                    if (isEnd) {
                        // The title tells the user whether the start or the end is being edited.
                        R.string.schedule_day_override_interval_end
                    } else {
                        R.string.schedule_day_override_interval_start
                    },
                ),
                modifier = Modifier.semantics { heading() },
            )
        },
        text = {
            TimeInput(state = timeState)
        },
    )
}

/**
 * Warns about schedule conflicts and lets the user save anyway or back out.
 */
@Composable
private fun ScheduleDayOverrideConflictDialog(
    descriptions: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the first few conflicts are listed; the rest are summarised in one line.
    val visibleMessages = descriptions.take(MAX_VISIBLE_CONFLICTS)
    // Example: six descriptions show four lines plus a remainder line for 2; three descriptions
    // show all three and no remainder line.
    val hiddenConflictCount = descriptions.size - visibleMessages.size
    // stringResource can be called inside buildString because its lambda is inlined into this
    // composable.
    val messageBody = buildString {
        append(visibleMessages.joinToString("\n"))
        if (hiddenConflictCount > 0) {
            append('\n')
            append(
                stringResource(
                    R.string.schedule_day_override_conflict_remainder,
                    hiddenConflictCount
                )
            )
        }
    }
    // Save-anyway is styled as destructive. Both the cancel action and dismissing the dialog call
    // onDismiss.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.schedule_day_override_conflict_title),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.schedule_day_override_conflict_save_anyway),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "schedule-day-override-conflict-confirm",
                onClick = onConfirm
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.schedule_day_override_conflict_cancel),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = "schedule-day-override-conflict-cancel",
                onClick = onDismiss
            )
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("schedule-day-override-conflict-warning"),
        message = messageBody
    )
}

/**
 * The when covers every mode without an else, so a new mode will not compile until it has a title
 * string.
 */
@Composable
private fun scheduleDayOverrideModeTitle(mode: ScheduleDayOverrideMode): String = when (mode) {
    ScheduleDayOverrideMode.ORDINARY -> stringResource(R.string.schedule_day_override_mode_ordinary)
    ScheduleDayOverrideMode.CUSTOM_HOURS -> stringResource(R.string.schedule_day_override_mode_custom_hours)
    ScheduleDayOverrideMode.DAY_OFF -> stringResource(R.string.schedule_day_override_mode_day_off)
}

/**
 * Same exhaustive mapping as the titles, giving the explanation line under the mode picker.
 */
@Composable
private fun scheduleDayOverrideModeExplanation(mode: ScheduleDayOverrideMode): String = when (mode) {
    ScheduleDayOverrideMode.ORDINARY ->
        stringResource(R.string.schedule_day_override_explanation_ordinary)
    ScheduleDayOverrideMode.CUSTOM_HOURS ->
        stringResource(R.string.schedule_day_override_explanation_custom_hours)
    ScheduleDayOverrideMode.DAY_OFF ->
        stringResource(R.string.schedule_day_override_explanation_day_off)
}

/**
 * Maps each validation result to a message, or to null when the draft is valid. Several cases
 * carry data, but only their type picks the text, and DuplicateIntervalId gets the general
 * invalid-draft message.
 */
@Composable
private fun scheduleDayOverrideValidationMessage(
    validation: ScheduleDayOverrideDraftValidation
): String? = when (validation) {
    ScheduleDayOverrideDraftValidation.Valid -> null
    ScheduleDayOverrideDraftValidation.MissingCustomHours ->
        stringResource(R.string.schedule_day_override_validation_missing_hours)
    is ScheduleDayOverrideDraftValidation.InvalidHours ->
        stringResource(R.string.schedule_day_override_validation_invalid_hours)
    is ScheduleDayOverrideDraftValidation.OverlappingIntervals ->
        stringResource(R.string.schedule_day_override_validation_overlap)
    is ScheduleDayOverrideDraftValidation.DuplicateIntervalId ->
        stringResource(R.string.schedule_day_override_validation_invalid_draft)
}

/**
 * Full weekday name, day number without padding and full month name, in the given locale and with
 * no year. LocalDate.of requires a real calendar date with a month from 1 to 12, or it throws
 * DateTimeException.
 */
private fun formatScheduleDayOverrideDate(
    date: ScheduleDate,
    locale: Locale
): String = DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)
    .format(LocalDate.of(date.year, date.month, date.day))

/**
 * Uses the same system time format as the rest of the app, so pills match times shown elsewhere.
 */
private fun formatScheduleDayOverrideMinute(
    minuteOfDay: Int,
    is24Hour: Boolean,
    locale: Locale
): String = systemTimeOfDayFormat(locale, is24Hour)
    .titleOfMinuteOfDay(minuteOfDay)

// Finds the interval whose id matches the given string; null when absent or not a valid UUID.
private fun List<ScheduleIntervalDraft>.intervalOrNull(value: String?): ScheduleIntervalDraft? {
    val intervalId = value ?: return null
    // Malformed text throws IllegalArgumentException inside UUID.fromString; runCatching turns
    // that into null, so the picker simply stays closed.
    val parsedId = runCatching { UUID.fromString(intervalId) }.getOrNull() ?: return null
    // If two intervals share an id, the first one in list order is returned.
    return firstOrNull { interval -> interval.id == parsedId }
}

/**
 * Number of conflict descriptions listed in full before the rest are counted in the remainder
 * line.
 */
private const val MAX_VISIBLE_CONFLICTS = 4
