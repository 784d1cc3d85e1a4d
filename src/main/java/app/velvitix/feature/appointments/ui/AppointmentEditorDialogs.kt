/*
 * Shows the appointment editor's current overlay, which is a bottom sheet, a dialog or nothing, by
 * matching on the state's overlay value and passing the screen's callbacks to the matching
 * composable. The sheets and dialogs never change the overlay themselves. Closing or confirming
 * only calls a callback, and the owner of the state must then replace the overlay. Conflict
 * warnings are turned into titled sections that show at most three rows for each kind, with a
 * footer that counts the hidden rows. The series end-date picker limits selection to the range
 * from the series' first date to its latest allowed end date.
 */
package app.velvitix.feature.appointments.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentConflictWarningContent
import app.velvitix.core.designsystem.AppointmentConflictWarningSection
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.domain.AppointmentPackageOption

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * Picks one overlay composable from state.overlay and fills it with values from the editor draft
 * and with the matching callbacks. Each branch draws only its own overlay, so at most one sheet or
 * dialog is on screen at a time.
 */
@Composable
internal fun AppointmentEditorOverlayContent(
    state: AppointmentEditorUiState.Ready,
    formatter: AppointmentEditorFormatter,
    onSelectDuration: (Int) -> Unit,
    onSelectPackage: (UUID) -> Unit,
    onCreatePackage: () -> Unit,
    onDismissPicker: () -> Unit,
    onSelectRepeatEndDate: (ScheduleDate) -> Unit,
    onDismissOverlapWarning: () -> Unit,
    onConfirmOverlapWarning: () -> Unit,
    onCreateWholeSeries: () -> Unit,
    onSkipConflictingSeriesDates: () -> Unit,
    onChooseSeriesScopeSingle: () -> Unit,
    onChooseSeriesScopeFollowing: () -> Unit,
    onDismissSeriesScopeChoice: () -> Unit,
    onCancelDiscard: () -> Unit,
    onConfirmDiscard: () -> Unit,
) {
    // The `val` binding smart-casts the data-carrying variants, so their warnings, counts and zone
    // can be read inside the branches. The None branch draws nothing.
    when (val overlay = state.overlay) {
        AppointmentEditorOverlay.None -> Unit
        // The picker gets the draft's current duration, so a value outside the default steps can
        // still be shown as selected.
        AppointmentEditorOverlay.DurationPicker -> AppointmentDurationPickerSheet(
            selectedDurationMinutes = state.editor.draft.durationMinutes,
            onSelect = onSelectDuration,
            onDismiss = onDismissPicker
        )
        // Creating a new package is offered only while a new appointment is being created and the
        // editor allows package billing. An existing appointment's picker therefore shows only the
        // existing options.
        AppointmentEditorOverlay.PackagePicker -> AppointmentPackagePickerSheet(
            options = state.editor.packageSelectionOptions,
            selectedPackageId = state.editor.draft.selectedPackageId,
            formatter = formatter,
            canCreate = state.isCreate &&
                state.editor.allowsPackageBilling,
            onSelect = onSelectPackage,
            onCreatePackage = onCreatePackage,
            onDismiss = onDismissPicker
        )
        // The three series dates are read into locals so that the null checks below smart-cast
        // them to non-null values.
        AppointmentEditorOverlay.RepeatEndDatePicker -> {
            val firstDate = state.editor.seriesFirstDate
            val latestDate = state.editor.seriesLatestEndDate
            val selectedDate = state.editor.seriesEndDate
            // If any of the three dates is null, this branch draws nothing even though the overlay
            // is still the end-date picker.
            if (firstDate !== null && latestDate !== null && selectedDate !== null) {
                AppointmentSeriesEndDatePicker(
                    selectedDate = selectedDate,
                    firstDate = firstDate,
                    latestDate = latestDate,
                    title = stringResource(R.string.appointment_editor_repeat_end_date_label),
                    testTag = "appointment-repeat-end-date-picker",
                    onSelect = onSelectRepeatEndDate,
                    onDismiss = onDismissPicker
                )
            }
        }
        // Cancelling maps to onCancelDiscard, and only the destructive action calls
        // onConfirmDiscard.
        AppointmentEditorOverlay.DiscardConfirmation -> AppointmentDiscardDialog(
            onCancel = onCancelDiscard,
            onConfirm = onConfirmDiscard
        )
        is AppointmentEditorOverlay.SeriesOverlapWarning -> AppointmentSeriesOverlapDialog(
            overlay = overlay,
            startsAt = state.editor.draft.startsAt,
            durationMinutes = state.editor.draft.durationMinutes,
            formatter = formatter.inZone(overlay.displayZoneId),
            onCreateAll = onCreateWholeSeries,
            onSkipConflicting = onSkipConflictingSeriesDates,
            onCancel = onDismissOverlapWarning
        )
        is AppointmentEditorOverlay.OverlapWarning -> {
            // Rebinds the formatter to the overlay's display zone. The draft summary and every
            // conflict row are then formatted in that same zone.
            val dateTimeText = formatter.inZone(overlay.displayZoneId)
            AppointmentOverlapDialog(
                scheduleTitle = stringResource(
                    if (state.isCreate) {
                        // The isCreate flag picks the wording of the draft's title, one text for a
                        // new appointment and another for a changed time.
                        R.string.appointment_editor_conflict_new_appointment
                    } else {
                        R.string.appointment_editor_conflict_new_time
                    }
                ),
                confirmTitle = stringResource(
                    if (state.isCreate) {
                        // The confirm label also follows isCreate: one text creates the
                        // appointment anyway, the other saves the changes anyway.
                        R.string.appointment_editor_create_anyway
                    } else {
                        R.string.appointment_editor_save_anyway
                    }
                ),
                draftInterval = dateTimeText.scheduleSummary(
                    state.editor.draft.startsAt,
                    state.editor.draft.durationMinutes
                ),
                warnings = overlay.warnings,
                formatter = dateTimeText,
                onCancel = onDismissOverlapWarning,
                onConfirm = onConfirmOverlapWarning
            )
        }
        is AppointmentEditorOverlay.SeriesScopeChoice -> AppointmentSeriesScopeDialog(
            isReschedule = false,
            followingCount = overlay.followingCount,
            onSingle = onChooseSeriesScopeSingle,
            onFollowing = onChooseSeriesScopeFollowing,
            onCancel = onDismissSeriesScopeChoice
        )
    }
}

/**
 * Date dialog for choosing a repeat end date. Choosing a day only updates the local picker state.
 * onSelect fires only when the confirm button is pressed with a valid date.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppointmentSeriesEndDatePicker(
    selectedDate: ScheduleDate,
    firstDate: ScheduleDate,
    latestDate: ScheduleDate,
    title: String,
    testTag: String,
    onSelect: (ScheduleDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on both bounds, so a new selectable-dates object is built only when the allowed range
    // changes.
    val selectableDates = remember(firstDate, latestDate) {
        AppointmentRepeatSelectableDates(
            firstDate = firstDate,
            latestDate = latestDate
        )
    }
    // The year range spans the years of the first and latest dates, and selectableDates narrows
    // selection to the exact days. The dialog opens on the current end date.
    val pickerState = rememberDatePickerState(
        initialSelectedDate = selectedDate.toLocalDate(),
        yearRange = firstDate.year..latestDate.year,
        selectableDates = selectableDates,
    )
    // Read during composition, so each change in the picker recomposes the dialog and updates the
    // confirm button's enabled state.
    val pickedLocalDate = pickerState.getSelectedDate()

    DatePickerDialog(
        modifier = Modifier.testTag(testTag),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = pickedLocalDate !== null,
                onClick = {
                    pickedLocalDate ?: return@TextButton
                    ScheduleDate.createOrNull(
                        year = pickedLocalDate.year,
                        month = pickedLocalDate.monthValue,
                        day = pickedLocalDate.dayOfMonth,
                    )?.let(onSelect)
                }
            ) {
                Text(text = stringResource(R.string.appointment_editor_picker_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.appointment_editor_cancel_action))
            }
        }
    ) {
        // The caller's title is padded on three sides. The picker's own headline and mode toggle
        // still come from the default DatePicker slots.
        DatePicker(
            state = pickerState,
            title = {
                Text(
                    text = title,
                    modifier = Modifier.padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.large,
                        end = VelvitixSpacing.large,
                    )
                )
            }
        )
    }
}

/**
 * LocalDate.of throws DateTimeException for a day that does not exist in the month, so this relies
 * on ScheduleDate always holding a real calendar date.
 */
private fun ScheduleDate.toLocalDate(): LocalDate =
    LocalDate.of(year, month, day)

/**
 * Wraps the shared series conflict dialog with this overlay's counts, labels and test tags.
 */
@Composable
internal fun AppointmentSeriesOverlapDialog(
    overlay: AppointmentEditorOverlay.SeriesOverlapWarning,
    startsAt: Instant,
    durationMinutes: Int,
    formatter: AppointmentEditorFormatter,
    onCreateAll: () -> Unit,
    onSkipConflicting: () -> Unit,
    onCancel: () -> Unit,
) {
    // The skip action is offered only when the overlay carries a skip confirmation. The create-all
    // label is formatted with the total count and the skip label with the skipped count.
    AppointmentSeriesConflictDialog(
        days = overlay.days,
        totalCount = overlay.totalCount,
        hasSkipAction = overlay.skipConflictingConfirmation !== null,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        formatter = formatter,
        testTag = "appointment-series-overlap-warning",
        createAllTitle = stringResource(
            R.string.appointment_editor_series_create_all,
            overlay.totalCount
        ),
        skipTitle = stringResource(
            R.string.appointment_editor_series_skip_conflicting,
            overlay.skippedCount
        ),
        onCreateAll = onCreateAll,
        onSkipConflicting = onSkipConflicting,
        onCancel = onCancel,
        createAllTestTag = "appointment-series-overlap-create-all",
        skipTestTag = "appointment-series-overlap-skip",
        cancelTestTag = "appointment-series-overlap-cancel"
    )
}

/**
 * Flattens the warnings into plain text rows without caps or sections: first the outside-hours
 * line, then each appointment, then each calendar block. For example, outside hours plus one
 * appointment with no client name gives two rows, the second using the unknown-client text. If
 * there are no warnings, the list is empty.
 */
internal fun appointmentConflictEntries(
    warnings: AppointmentSchedulingUiWarnings,
    formatter: AppointmentEditorFormatter,
    resources: Resources,
): List<String> = buildList {
    if (warnings.outsideWorkingHours) {
        add(resources.getString(R.string.appointment_editor_conflict_outside_schedule))
    }
    for (appointment in warnings.appointments) {
        val clientName = appointment.clientName
            ?: resources.getString(R.string.appointment_editor_unknown_client)
        // The en dash is passed in as the separator between the start and end times.
        add("$clientName, ${formatter.timeRange(appointment.startsAt, appointment.endsAt, "–")}")
    }
    for (block in warnings.calendarBlocks) {
        val title = block.title
            ?: resources.getString(R.string.appointment_editor_unknown_event)
        // All-day blocks show the all-day label instead of a time range, because their start and
        // end times are not shown.
        val timing = if (block.isAllDay) {
            resources.getString(R.string.appointment_editor_conflict_all_day)
        } else {
            formatter.timeRange(block.startsAt, block.endsAt, "–")
        }
        add("$title, $timing")
    }
}

/**
 * Discard confirmation with a single destructive action. Dismissing the dialog in any other way
 * counts as cancelling and keeps the edits.
 */
@Composable
private fun AppointmentDiscardDialog(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    VelvitixConfirmationDialog(
        modifier = Modifier.testTag("appointment-editor-discard-dialog"),
        title = stringResource(R.string.appointment_editor_discard_title),
        message = stringResource(R.string.appointment_editor_discard_message),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.appointment_editor_discard_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "appointment-editor-discard-confirm",
                onClick = onConfirm
            )
        ),
        onDismiss = onCancel
    )
}

/**
 * Overlap warning for one appointment time. Conflicts are grouped into sections, and the dialog
 * lets the user cancel or go ahead anyway. testTagPrefix builds the dialog, confirm and cancel
 * tags, so the dialog can be reused with other tags.
 */
@Composable
internal fun AppointmentOverlapDialog(
    scheduleTitle: String,
    confirmTitle: String,
    draftInterval: String,
    warnings: AppointmentSchedulingUiWarnings,
    formatter: AppointmentEditorFormatter,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    testTagPrefix: String = "appointment-overlap",
) {
    // The buildList lambda below is not composable, so strings are read through Resources instead
    // of stringResource.
    val resources = LocalResources.current
    // Sections appear in a fixed order: working hours first, then appointments, then calendar
    // events. A kind with nothing to report adds no section.
    val sections = buildList {
        if (warnings.outsideWorkingHours) {
            add(
                AppointmentConflictWarningSection(
                    title = resources.getString(
                        R.string.appointment_editor_conflict_schedule_section
                    ),
                    rows = listOf(
                        resources.getString(
                            R.string.appointment_editor_conflict_outside_schedule
                        )
                    )
                )
            )
        }
        if (warnings.appointments.isNotEmpty()) {
            // Only the first MAXIMUM_VISIBLE_CONFLICTS appointments become rows, in the order
            // given by the warnings.
            val visibleAppointments = warnings.appointments.take(
                MAXIMUM_VISIBLE_CONFLICTS
            )
            // With five conflicting appointments, three rows are shown and this is 2, which adds a
            // footer built by additionalAppointments(2). With three or fewer it is 0 and the
            // section has no footer.
            val hiddenAppointmentCount = warnings.appointments.size -
                visibleAppointments.size
            add(
                AppointmentConflictWarningSection(
                    title = resources.getString(
                        if (warnings.appointments.size == 1) {
                            R.string.appointment_editor_conflict_appointment_section
                        } else {
                            R.string.appointment_editor_conflict_appointments_section
                        }
                    ),
                    rows = visibleAppointments.map { appointment ->
                        val clientName = appointment.clientName
                            ?: resources.getString(
                                R.string.appointment_editor_unknown_client
                            )
                        "$clientName, ${formatter.timeRange(
                            appointment.startsAt,
                            appointment.endsAt,
                            "–"
                        )}"
                    },
                    footer = if (hiddenAppointmentCount > 0) {
                        formatter.additionalAppointments(hiddenAppointmentCount)
                    } else {
                        null
                    }
                )
            )
        }
        if (warnings.calendarBlocks.isNotEmpty()) {
            // Calendar blocks are capped the same way, and each kind has its own limit.
            val visibleBlocks = warnings.calendarBlocks.take(
                MAXIMUM_VISIBLE_CONFLICTS
            )
            // For example, four blocks give three rows and a footer from additionalEvents(1).
            val hiddenBlockCount = warnings.calendarBlocks.size - visibleBlocks.size
            add(
                AppointmentConflictWarningSection(
                    title = resources.getString(
                        if (warnings.calendarBlocks.size == 1) {
                            R.string.appointment_editor_conflict_event_section
                        } else {
                            R.string.appointment_editor_conflict_events_section
                        }
                    ),
                    rows = visibleBlocks.map { block ->
                        val title = block.title ?: resources.getString(
                            R.string.appointment_editor_unknown_event
                        )
                        val timing = if (block.isAllDay) {
                            resources.getString(R.string.appointment_editor_conflict_all_day)
                        } else {
                            formatter.timeRange(block.startsAt, block.endsAt, "–")
                        }
                        "$title, $timing"
                    },
                    footer = if (hiddenBlockCount > 0) {
                        formatter.additionalEvents(hiddenBlockCount)
                    } else {
                        null
                    }
                )
            )
        }
    }
    // The go-ahead action is styled as destructive and cancel as secondary. Dismissing the dialog
    // from outside calls onCancel, the same as the cancel button.
    VelvitixConfirmationDialog(
        modifier = Modifier.testTag("$testTagPrefix-dialog"),
        title = stringResource(R.string.appointment_editor_overlap_title),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = confirmTitle,
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                testTag = "$testTagPrefix-confirm",
                onClick = onConfirm
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.appointment_editor_cancel_action),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = "$testTagPrefix-cancel",
                onClick = onCancel
            )
        ),
        onDismiss = onCancel,
        content = {
            AppointmentConflictWarningContent(
                title = scheduleTitle,
                summary = draftInterval,
                sections = sections
            )
        }
    )
}

/**
 * Bottom sheet listing the durations to choose from. Tapping a row reports its minutes through
 * onSelect. The sheet's own button only dismisses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppointmentDurationPickerSheet(
    selectedDurationMinutes: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The current duration is kept selectable even when it is not one of the default steps.
    val durations = remember(selectedDurationMinutes) {
        (DEFAULT_DURATION_MINUTES + selectedDurationMinutes).distinct().sorted()
    }
    // The selected value is always in the list, so the sheet opens scrolled to it. For example, a
    // 50-minute draft gives the list 15, 30, 45, 50, 60 and so on, and scrolling starts at index
    // 3.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = durations.indexOf(selectedDurationMinutes)
            .coerceAtLeast(0)
    )
    ModalBottomSheet(
        modifier = Modifier.testTag("appointment-duration-options"),
        onDismissRequest = onDismiss
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.appointment_editor_duration_label),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() }
            )
            // This button closes the sheet without choosing anything, because selection already
            // happens when a row is tapped.
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.appointment_editor_picker_confirm))
            }
        }
        // Height is capped at 480dp so that the long list scrolls inside the sheet.
        // selectableGroup lets accessibility services treat the rows as one single-choice group.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .navigationBarsPadding()
                .selectableGroup()
        ) {
            // Minute values serve as the item keys, which works because distinct() leaves no
            // duplicates. LazyColumn rejects repeated keys.
            items(
                count = durations.size,
                key = { index -> durations[index] }
            ) { index ->
                AppointmentDurationItemContent(
                    items = durations,
                    selectedDurationMinutes = selectedDurationMinutes,
                    onSelect = onSelect,
                ).invoke(this, index)
            }
        }
    }
}

/**
 * Bottom sheet listing the package options, with an optional row for creating a new package placed
 * after them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppointmentPackagePickerSheet(
    options: List<AppointmentPackageOption>,
    selectedPackageId: UUID?,
    formatter: AppointmentEditorFormatter,
    canCreate: Boolean,
    onSelect: (UUID) -> Unit,
    onCreatePackage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // indexOfFirst gives -1 when nothing is selected or the selected id is not among the options.
    // In that case scrolling starts at the top.
    val selectedIndex = options.indexOfFirst { option ->
        option.packageId == selectedPackageId
    }
    val initialScrollIndex = selectedIndex.coerceAtLeast(0)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialScrollIndex)
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Brings the selected package into view once the sheet is shown.
    LaunchedEffect(listState, initialScrollIndex) {
        // Keyed on the index, so this also runs again if the selected option's position changes
        // while the sheet is open.
        listState.scrollToItem(initialScrollIndex)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Text(
            text = stringResource(R.string.appointment_editor_package_picker_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large)
                .semantics { heading() }
        )
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .navigationBarsPadding()
                .padding(vertical = VelvitixSpacing.medium)
                .selectableGroup()
        ) {
            // Package ids are the item keys, so the options must not contain the same package
            // twice.
            items(
                count = options.size,
                key = { index -> options[index].packageId }
            ) { index ->
                AppointmentPackagePickerItem(
                    items = options,
                    index = index,
                    selectedPackageId = selectedPackageId,
                    onSelect = { option -> onSelect(option.packageId) },
                    formatter = formatter,
                )
            }
            // The create row is the last item. Its string key cannot clash with the UUID keys of
            // the options.
            if (canCreate) {
                item(
                    key = "create-package"
                ) {
                    // The sheet is asked to close before package creation starts, so the picker
                    // overlay does not stay behind the creation flow.
                    TextButton(
                        onClick = {
                            onDismiss()
                            onCreatePackage()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("appointment-package-picker-create")
                    ) {
                        Text(
                            text = stringResource(R.string.appointment_editor_create_package_action),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

private const val SECONDS_PER_MINUTE = 60L
/**
 * Steps of 15 minutes from 15 to 480 give 32 default choices, from a quarter hour up to eight
 * hours.
 */
private val DEFAULT_DURATION_MINUTES = (15..480 step 15).toList()
/**
 * The cap applies to each section separately, so up to three appointment rows and three event rows
 * can be shown together.
 */
private const val MAXIMUM_VISIBLE_CONFLICTS = 3
