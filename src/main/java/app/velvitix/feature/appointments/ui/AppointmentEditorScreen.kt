/*
 * Draws the appointment editor for every UI state. A fixed toolbar sits on top. Below it comes a
 * spinner, a load-failure panel or the form, chosen by state. The overlay dialogs are drawn only
 * while the state is Ready. A formatter built from the locale, the 24-hour setting and the
 * editor's zone is remembered and shared by the form and the overlays. The form reads every value
 * from the editor and its draft, and new values arrive as a new state. Private mappers at the end
 * turn the validation and save-failure enums into string resources.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormFieldRow
import app.velvitix.core.designsystem.VelvitixFormNoteField
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixRadioRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.AppointmentSeriesSchedule
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import app.velvitix.feature.appointments.domain.AppointmentEditorValidationMessage
import app.velvitix.feature.appointments.domain.AppointmentPackageEmptyReason

import java.util.Locale
import java.util.UUID

/**
 * The editor form: client, time, duration, services, payment, note and repetition, with the
 * dialogs of AppointmentEditorOverlayContent on top. It holds no state; every edit goes to the
 * presenter through its callback.
 */
@Composable
internal fun AppointmentEditorScreen(
    state: AppointmentEditorUiState,
    locale: Locale,
    is24Hour: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onDraftServiceQueryChange: (String) -> Unit,
    onAddService: (UUID) -> Unit,
    onAddTypedService: () -> Unit,
    onCommitPendingService: () -> Unit,
    onRemoveService: (UUID) -> Unit,
    onApplyLastServices: () -> Unit,
    onDismissLastServices: () -> Unit,
    onOpenDurationPicker: () -> Unit,
    onOpenPlanner: () -> Unit,
    onSelectDuration: (Int) -> Unit,
    onDismissPicker: () -> Unit,
    onPriceChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onBillingOptionSelect: (AppointmentBillingOption) -> Unit,
    onOpenPackagePicker: () -> Unit,
    onSelectPackage: (UUID) -> Unit,
    onRepeatingChange: (Boolean) -> Unit,
    onRepeatWeekdayToggle: (ScheduleWeekday) -> Unit,
    onOpenRepeatEndDatePicker: () -> Unit,
    onSelectRepeatEndDate: (ScheduleDate) -> Unit,
    onSave: () -> Unit,
    onDismissOverlapWarning: () -> Unit,
    onConfirmOverlapWarning: () -> Unit,
    onConfirmConflictingSecondaryDates: () -> Unit,
    onSkipConflictingSecondaryDates: () -> Unit,
    onChooseSingleSeriesScope: () -> Unit,
    onChooseFollowingSeriesScope: () -> Unit,
    onDismissSeriesScope: () -> Unit,
    onCancelDiscard: () -> Unit,
    onConfirmDiscard: () -> Unit,
    onCreatePackage: () -> Unit,
    onChangeClient: (() -> Unit)?,
) {
    // ready is null in every state except Ready. The toolbar reads it through null-safe
    // comparisons, so the toolbar still works while the editor is loading or has failed.
    val ready = state as? AppointmentEditorUiState.Ready
    val formatter = ready?.let {
        // Keyed on the locale, the 24-hour flag and the editor zone, so the formatter is rebuilt
        // only when one of them changes. Otherwise the same instance survives recomposition.
        remember(locale, is24Hour, it.editor.zoneId) {
            AppointmentEditorFormatter(locale, it.editor.zoneId, systemTimeOfDayFormat(locale, is24Hour))
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("appointment-editor-screen"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The Box's TopCenter alignment centres the column on wide screens, and the column is
        // capped at 720dp. Only the top and horizontal safe-drawing insets apply here. The form
        // handles the keyboard at the bottom with imePadding.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = VelvitixSpacing.xSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `ready?.isSaving != true` keeps close enabled in every non-Ready state, and in
                // Ready unless a save is running. For example, a loading state gives null, and
                // null != true, so close stays enabled.
                VelvitixToolbarIconButton(
                    iconRes = R.drawable.ic_close,
                    contentDescription = stringResource(R.string.appointment_editor_close_action),
                    onClick = onBack,
                    enabled = ready?.isSaving != true,
                )
                // `ready?.isCreate == false` holds only for a Ready editor of an existing
                // appointment. While loading, or after a failure, the toolbar shows the create
                // title.
                Text(
                    text = stringResource(
                        if (ready?.isCreate == false) {
                            R.string.appointment_editor_edit_title
                        } else {
                            R.string.appointment_editor_create_title
                        },
                    ),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // The action label follows the same create-or-edit rule as the title. Save is
                // enabled only when the state is Ready and canSave is true, so it stays disabled
                // while the editor is loading or has failed.
                VelvitixToolbarTextButton(
                    title = stringResource(
                        if (ready?.isCreate == false) {
                            R.string.appointment_editor_save_action
                        } else {
                            R.string.appointment_editor_create_action
                        },
                    ),
                    onClick = onSave,
                    enabled = ready?.canSave == true,
                    modifier = Modifier.testTag("appointment-editor-save"),
                )
            }
            // Inactive and Loading share the spinner. In the Ready branch, requireNotNull holds
            // because formatter comes from the same Ready cast.
            when (state) {
                AppointmentEditorUiState.Inactive,
                is AppointmentEditorUiState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }

                is AppointmentEditorUiState.LoadFailed -> AppointmentEditorLoadFailureContent(
                    failure = state.failure,
                    onRetry = onRetry,
                )

                is AppointmentEditorUiState.Ready -> AppointmentEditorForm(
                    state = state,
                    formatter = requireNotNull(formatter),
                    onDraftServiceQueryChange = onDraftServiceQueryChange,
                    onAddService = onAddService,
                    onAddTypedService = onAddTypedService,
                    onCommitPendingService = onCommitPendingService,
                    onRemoveService = onRemoveService,
                    onApplyLastServices = onApplyLastServices,
                    onDismissLastServices = onDismissLastServices,
                    onOpenDurationPicker = onOpenDurationPicker,
                    onOpenPlanner = onOpenPlanner,
                    onPriceChange = onPriceChange,
                    onNoteChange = onNoteChange,
                    onBillingOptionSelect = onBillingOptionSelect,
                    onOpenPackagePicker = onOpenPackagePicker,
                    onCreatePackage = onCreatePackage,
                    onRepeatingChange = onRepeatingChange,
                    onRepeatWeekdayToggle = onRepeatWeekdayToggle,
                    onOpenRepeatEndDatePicker = onOpenRepeatEndDatePicker,
                    onChangeClient = onChangeClient,
                )
            }
        }
    }
    // Drawn after the Box, so the dialogs sit above the form. The null checks match the Ready
    // branch, so overlays never appear during loading or after a load failure.
    if (ready != null && formatter != null) {
        // Several callbacks are renamed on the way in. Confirming the conflicting secondary dates
        // becomes creating the whole series. Skipping them becomes skipping the conflicting series
        // dates. The single-scope and following-scope choices map to the series-scope callbacks.
        AppointmentEditorOverlayContent(
            state = ready,
            formatter = formatter,
            onSelectDuration = onSelectDuration,
            onSelectPackage = onSelectPackage,
            onCreatePackage = onCreatePackage,
            onDismissPicker = onDismissPicker,
            onSelectRepeatEndDate = onSelectRepeatEndDate,
            onDismissOverlapWarning = onDismissOverlapWarning,
            onConfirmOverlapWarning = onConfirmOverlapWarning,
            onCreateWholeSeries = onConfirmConflictingSecondaryDates,
            onSkipConflictingSeriesDates = onSkipConflictingSecondaryDates,
            onChooseSeriesScopeSingle = onChooseSingleSeriesScope,
            onChooseSeriesScopeFollowing = onChooseFollowingSeriesScope,
            onDismissSeriesScopeChoice = onDismissSeriesScope,
            onCancelDiscard = onCancelDiscard,
            onConfirmDiscard = onConfirmDiscard,
        )
    }
}

/**
 * The opt-in covers FlowRow, which wraps the weekday chips in the repetition card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppointmentEditorForm(
    state: AppointmentEditorUiState.Ready,
    formatter: AppointmentEditorFormatter,
    onDraftServiceQueryChange: (String) -> Unit,
    onAddService: (UUID) -> Unit,
    onAddTypedService: () -> Unit,
    onCommitPendingService: () -> Unit,
    onRemoveService: (UUID) -> Unit,
    onApplyLastServices: () -> Unit,
    onDismissLastServices: () -> Unit,
    onOpenDurationPicker: () -> Unit,
    onOpenPlanner: () -> Unit,
    onPriceChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onBillingOptionSelect: (AppointmentBillingOption) -> Unit,
    onOpenPackagePicker: () -> Unit,
    onCreatePackage: () -> Unit,
    onRepeatingChange: (Boolean) -> Unit,
    onRepeatWeekdayToggle: (ScheduleWeekday) -> Unit,
    onOpenRepeatEndDatePicker: () -> Unit,
    onChangeClient: (() -> Unit)?,
) {
    val editor = state.editor
    val draft = editor.draft
    // inputEnabled gates every control in the form, including the remove, suggestion and chip
    // buttons. The form does not look at isSaving directly.
    val enabled = state.inputEnabled
    // imePadding comes before verticalScroll, so the scrolling area shrinks by the keyboard's
    // height. That lets the lower fields be scrolled above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        VelvitixFormCard {
            // When no change-client callback is supplied, the client row gets a null click handler
            // and a null action label together.
            VelvitixFormValueRow(
                label = stringResource(R.string.appointment_editor_client_label),
                value = state.client.name,
                enabled = enabled,
                onClick = onChangeClient,
                actionLabel = onChangeClient?.let { stringResource(R.string.appointment_editor_change_client_action) },
                modifier = Modifier.testTag("appointment-editor-client"),
            )
            VelvitixFormRowDivider()
            // The summary joins the draft's start and its duration into one value. The planner,
            // not this row, edits both.
            VelvitixFormValueRow(
                label = stringResource(R.string.appointment_editor_when_label),
                value = formatter.scheduleSummary(draft.startsAt, draft.durationMinutes),
                enabled = enabled,
                onClick = onOpenPlanner,
                actionLabel = stringResource(R.string.appointment_editor_when_action),
                modifier = Modifier.testTag("appointment-editor-when"),
            )
            VelvitixFormRowDivider()
            VelvitixFormValueRow(
                label = stringResource(R.string.appointment_editor_duration_label),
                value = AppointmentDurationText.title(draft.durationMinutes),
                enabled = enabled,
                onClick = onOpenDurationPicker,
                actionLabel = stringResource(R.string.appointment_editor_duration_action),
                modifier = Modifier.testTag("appointment-editor-duration"),
            )
        }

        VelvitixFormSectionLabel(stringResource(R.string.appointment_editor_services_label))
        VelvitixFormCard {
            // Each service line ends with a divider, so the search field below always follows one.
            // Remove sends the line's own id, not the service id.
            draft.serviceLines.forEach { line ->
                VelvitixFormValueRow(
                    label = line.title,
                    value = formatter.serviceDetail(line.durationMinutes, line.priceMinor),
                    trailing = {
                        IconButton(
                            onClick = { onRemoveService(line.id) },
                            enabled = enabled,
                            modifier = Modifier.testTag("appointment-editor-remove-service-${line.id}"),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = stringResource(R.string.appointment_editor_remove_service),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    },
                )
                VelvitixFormRowDivider()
            }
            val suggestion = editor.lastClientServiceSuggestion
            // The suggestion row needs both the visibility flag and a non-null suggestion.
            // Dismissing it calls back without changing the draft's service lines here.
            if (editor.shouldShowLastServicesSuggestion && suggestion != null) {
                VelvitixFormValueRow(
                    label = stringResource(R.string.appointment_editor_last_services_title),
                    value = formatter.lastServicesDetail(suggestion),
                    enabled = enabled,
                    onClick = onApplyLastServices,
                    actionLabel = stringResource(R.string.appointment_editor_last_services_action),
                    modifier = Modifier.testTag("appointment-editor-last-services"),
                    trailing = {
                        IconButton(onClick = onDismissLastServices, enabled = enabled) {
                            Icon(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = stringResource(R.string.appointment_editor_hide_suggestion),
                            )
                        }
                    },
                )
                VelvitixFormRowDivider()
            }
            // Every keystroke goes to the presenter. The suggestions listed below come back as
            // editor.serviceSuggestions for the updated text.
            VelvitixFormFieldRow(
                label = stringResource(R.string.appointment_editor_service_field_label),
                value = editor.serviceSearchText,
                onValueChange = onDraftServiceQueryChange,
                placeholder = stringResource(R.string.appointment_editor_service_field_hint),
                enabled = enabled,
                modifier = Modifier.testTag("appointment-editor-service-search"),
            )
            // The divider comes before each suggestion, so there is none after the last one or
            // under the search field when the list is empty.
            editor.serviceSuggestions.forEach { service ->
                VelvitixFormRowDivider()
                VelvitixFormValueRow(
                    label = service.title,
                    value = formatter.serviceDetail(service.defaultDurationMinutes, service.defaultPriceMinor),
                    enabled = enabled,
                    onClick = { onAddService(service.id) },
                    modifier = Modifier.testTag("appointment-editor-service-${service.id}"),
                )
            }
            // The button label shows the normalized search text, not the raw input. Whether the
            // button appears at all depends on canAddTypedService.
            if (editor.canAddTypedService) {
                VelvitixFormRowDivider()
                TextButton(
                    onClick = onAddTypedService,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().testTag("appointment-editor-add-typed-service"),
                ) {
                    Text(stringResource(R.string.appointment_editor_add_typed_service, editor.normalizedServiceSearchText))
                }
            }
        }

        VelvitixFormSectionLabel(stringResource(R.string.appointment_editor_payment_title))
        VelvitixFormCard {
            // The radio pair appears only when the picker flag allows. Even when it is hidden,
            // draft.billingOption still decides whether the package section or the amount field is
            // shown below.
            if (editor.shouldShowBillingOptionPicker) {
                VelvitixRadioRow(
                    selected = draft.billingOption == AppointmentBillingOption.PRICE,
                    label = stringResource(R.string.appointment_editor_amount_option),
                    onClick = { onBillingOptionSelect(AppointmentBillingOption.PRICE) },
                    enabled = enabled,
                    testTag = "appointment-editor-billing-price",
                )
                VelvitixRadioRow(
                    selected = draft.billingOption == AppointmentBillingOption.PACKAGE,
                    label = stringResource(R.string.appointment_editor_package_option),
                    onClick = { onBillingOptionSelect(AppointmentBillingOption.PACKAGE) },
                    enabled = enabled,
                    testTag = "appointment-editor-billing-package",
                )
                VelvitixFormRowDivider()
            }
            if (draft.billingOption == AppointmentBillingOption.PACKAGE) {
                // selected is null when no option matches draft.selectedPackageId. The package row
                // then shows an empty value.
                val selected = editor.packageSelectionOptions.firstOrNull { it.packageId == draft.selectedPackageId }
                // A null reason means packages can be picked, so a picker row appears. An
                // unavailable initial selection shows a message with no picker. No available
                // packages shows a message, plus a create-package button only when creating an
                // appointment.
                when (editor.packageEmptyReason) {
                    null -> VelvitixFormValueRow(
                        label = stringResource(R.string.appointment_editor_package_label),
                        value = selected?.let(formatter::packageTitle).orEmpty(),
                        enabled = enabled,
                        onClick = onOpenPackagePicker,
                        actionLabel = stringResource(R.string.appointment_editor_package_action),
                        modifier = Modifier.testTag("appointment-editor-package"),
                    )
                    AppointmentPackageEmptyReason.INITIAL_SELECTION_UNAVAILABLE -> Text(
                        text = stringResource(R.string.appointment_editor_initial_package_unavailable),
                        modifier = Modifier.padding(VelvitixSpacing.large),
                    )
                    AppointmentPackageEmptyReason.NO_AVAILABLE_PACKAGES -> Column(
                        modifier = Modifier.padding(VelvitixSpacing.large),
                    ) {
                        Text(stringResource(R.string.appointment_editor_no_packages))
                        if (state.isCreate) {
                            TextButton(
                                onClick = onCreatePackage,
                                enabled = enabled,
                                modifier = Modifier.testTag("appointment-editor-create-package"),
                            ) {
                                Text(stringResource(R.string.appointment_editor_create_package_action))
                            }
                        }
                    }
                }
            } else {
                // The amount is kept as raw text. The decimal keyboard only suggests the input
                // type. A price that does not parse comes back as the INVALID_PRICE validation
                // message.
                VelvitixFormFieldRow(
                    label = stringResource(R.string.appointment_editor_amount_label),
                    value = draft.priceText,
                    onValueChange = onPriceChange,
                    placeholder = stringResource(R.string.appointment_editor_amount_hint),
                    enabled = enabled,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.testTag("appointment-editor-price"),
                )
            }
        }

        VelvitixFormCard {
            // The label and the placeholder use the same string.
            VelvitixFormNoteField(
                value = draft.note,
                onValueChange = onNoteChange,
                label = stringResource(R.string.appointment_editor_note_label),
                placeholder = stringResource(R.string.appointment_editor_note_label),
                enabled = enabled,
                modifier = Modifier.testTag("appointment-editor-note"),
            )
        }

        // The repetition card appears only when series creation is available. Its contents beyond
        // the switch appear only while draft.isRepeating is true.
        if (editor.isSeriesCreationAvailable) {
            VelvitixFormCard {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.appointment_editor_repeat_toggle),
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = draft.isRepeating,
                        onCheckedChange = onRepeatingChange,
                        enabled = enabled,
                        modifier = Modifier.testTag("appointment-editor-repeat"),
                    )
                }
                if (draft.isRepeating) {
                    VelvitixFormRowDivider()
                    Text(
                        text = stringResource(R.string.appointment_editor_repeat_weekdays_label),
                        modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
                    )
                    // The locked weekday always shows as selected, and its chip is disabled, so it
                    // cannot be toggled off. For example, with Monday locked, the Monday chip is
                    // selected even if repeatWeekdays lacks it.
                    val locked = editor.seriesLockedWeekday
                    FlowRow(
                        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
                    ) {
                        // Chips follow the declaration order of ScheduleWeekday.entries. Each
                        // toggle sends only the weekday, and the presenter returns the new
                        // selection.
                        ScheduleWeekday.entries.forEach { weekday ->
                            FilterChip(
                                selected = weekday == locked || weekday in draft.repeatWeekdays,
                                onClick = { onRepeatWeekdayToggle(weekday) },
                                enabled = enabled && weekday != locked,
                                label = { Text(appointmentRepeatWeekdayShortTitle(weekday)) },
                                modifier = Modifier.testTag("appointment-editor-weekday-$weekday"),
                            )
                        }
                    }
                    VelvitixFormRowDivider()
                    // The end date is turned into the start of that day in the editor's zone
                    // before formatting. A missing end date, or a null conversion, shows an empty
                    // value.
                    VelvitixFormValueRow(
                        label = stringResource(R.string.appointment_editor_repeat_end_date_label),
                        value = editor.seriesEndDate?.startOfDayOrNull(editor.zoneId)?.let(formatter::weekdayDate).orEmpty(),
                        enabled = enabled,
                        onClick = onOpenRepeatEndDatePicker,
                        modifier = Modifier.testTag("appointment-editor-repeat-end"),
                    )
                    // The start dates are read once. That single list feeds the summary, the
                    // truncation check and the package-coverage count, so all three describe the
                    // same dates.
                    val startDates = editor.seriesStartDates
                    val summary = when {
                        // With 0 or 1 dates the single summary is shown. With 5 dates the plural
                        // string gets the count 5 twice, once to choose the plural form and once
                        // as the argument, together with the formatted last date, which always
                        // exists here.
                        startDates.size <= 1 -> stringResource(R.string.appointment_editor_repeat_single_summary)
                        else -> pluralStringResource(
                            R.plurals.appointment_editor_repeat_summary,
                            startDates.size,
                            startDates.size,
                            formatter.weekdayDate(startDates.last()),
                        )
                    }
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .padding(VelvitixSpacing.large)
                            .testTag("appointment-editor-repeat-summary"),
                    )
                    // When the editor reports the dates as truncated, the note names
                    // AppointmentSeriesSchedule.MAXIMUM_OCCURRENCE_COUNT.
                    if (editor.isSeriesTruncated(startDates)) {
                        Text(
                            text = stringResource(
                                R.string.appointment_editor_repeat_limit_note,
                                AppointmentSeriesSchedule.MAXIMUM_OCCURRENCE_COUNT,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
                        )
                    }
                    // A null coverage count hides the note. Otherwise it reads as covered out of
                    // the total, for example 3 of 5 dates covered by the package.
                    editor.seriesPackageCoveredCount(startDates)?.let { covered ->
                        Text(
                            text = stringResource(R.string.appointment_editor_repeat_package_note, covered, startDates.size),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(VelvitixSpacing.large),
                        )
                    }
                }
            }
        }

        // The validation message and the save failure are independent. Each appears only when it
        // is non-null, and both can show at once below the form.
        editor.validationMessage?.let { message ->
            Text(
                text = stringResource(message.textRes()),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("appointment-editor-validation"),
            )
        }
        state.saveFailure?.let { failure ->
            Text(
                text = stringResource(failure.textRes()),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("appointment-editor-save-failure"),
            )
        }
    }
}

/**
 * Title and message for a failed load; retry is offered only for failures a second read can mend.
 */
@Composable
internal fun AppointmentEditorLoadFailureContent(
    failure: AppointmentEditorLoadFailure,
    onRetry: () -> Unit,
) {
    // The pair destructures into a title resource and a message resource. INVALID_TIME has its own
    // title but the general load-failure message. INVALID_STORED_DATA and DATABASE_READ share both
    // strings.
    val (title, message) = when (failure) {
        AppointmentEditorLoadFailure.NOT_FOUND ->
            R.string.appointment_editor_not_found_title to R.string.appointment_editor_not_found_message
        AppointmentEditorLoadFailure.ARCHIVED_CLIENT ->
            R.string.appointment_editor_archived_client_title to R.string.appointment_editor_archived_client_message
        AppointmentEditorLoadFailure.NOT_EDITABLE ->
            R.string.appointment_editor_not_editable_title to R.string.appointment_editor_not_editable_message
        AppointmentEditorLoadFailure.INVALID_TIME ->
            R.string.appointment_editor_invalid_time_title to R.string.appointment_editor_load_failure_message
        AppointmentEditorLoadFailure.INVALID_STORED_DATA,
        AppointmentEditorLoadFailure.DATABASE_READ ->
            R.string.appointment_editor_load_failure_title to R.string.appointment_editor_load_failure_message
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.xLarge)
            .testTag("appointment-editor-load-failure"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // failure.isRetryable() alone decides whether retry is offered.
        if (failure.isRetryable()) {
            Button(onClick = onRetry, modifier = Modifier.testTag("appointment-editor-retry")) {
                Text(stringResource(R.string.appointment_editor_retry_action))
            }
        }
    }
}

/**
 * This when is an exhaustive expression with no else branch. A new validation message constant
 * will not compile until it is mapped here.
 */
private fun AppointmentEditorValidationMessage.textRes(): Int = when (this) {
    AppointmentEditorValidationMessage.DURATION_MUST_BE_POSITIVE -> R.string.appointment_editor_duration_positive_error
    AppointmentEditorValidationMessage.DURATION_EXCEEDS_ONE_WEEK -> R.string.appointment_editor_duration_week_error
    AppointmentEditorValidationMessage.INVALID_PRICE -> R.string.appointment_editor_price_error
    AppointmentEditorValidationMessage.UNAVAILABLE_PACKAGE -> R.string.appointment_editor_package_error
    // A failure to build the series dates shows the series-build failure string rather than a
    // field error.
    AppointmentEditorValidationMessage.SERIES_DATES_UNAVAILABLE -> R.string.appointment_editor_series_build_failure
}

/**
 * Also exhaustive with no else branch. Create and save failures, and single and series failures,
 * each get their own string. A failed scheduling check has its own message.
 */
private fun AppointmentEditorSaveFailure.textRes(): Int = when (this) {
    AppointmentEditorSaveFailure.CREATE_FAILED -> R.string.appointment_editor_create_failure
    AppointmentEditorSaveFailure.CREATE_SERIES_FAILED -> R.string.appointment_editor_series_create_failure
    AppointmentEditorSaveFailure.SAVE_FAILED -> R.string.appointment_editor_save_failure
    AppointmentEditorSaveFailure.SAVE_SERIES_FAILED -> R.string.appointment_editor_series_save_failure
    AppointmentEditorSaveFailure.SCHEDULING_CHECK_FAILED -> R.string.appointment_editor_scheduling_check_failure
}
