/*
 * Renders the screen for extending a repeating appointment series: a top bar with close and save
 * actions sits above a body chosen from the UI state, which is a spinner, a load failure with an
 * optional retry, or a read-only form. The public composable only reads the state and forwards
 * user actions through the callbacks object, and keeps no state of its own apart from the form's
 * scroll position. The form shows the series rhythm (weekdays and time). When a horizon exists, it
 * adds a tappable end-date row and a summary of the new dates, with notes about the extension cap
 * and package coverage. A null formatter makes every formatted value render as empty text.
 */
package app.velvitix.feature.appointments.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSection
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixToolbarSaveButton
import app.velvitix.core.domain.scheduling.AppointmentSeriesSchedule

/**
 * Caps the content column's width so the form stays a narrow column on wide screens, and the outer
 * Box centres it.
 */
private val APPOINTMENT_SERIES_EXTENSION_MAX_WIDTH = 720.dp
private val APPOINTMENT_SERIES_EXTENSION_TOP_BAR_HEIGHT = 56.dp
/**
 * The title fills the whole bar width, so this padding on both sides keeps its centred text out of
 * the areas where the close and save buttons are aligned.
 */
private val APPOINTMENT_SERIES_EXTENSION_TITLE_PADDING = 56.dp

/**
 * Shown in the weekdays row when no weekday is selected, so the row never renders a blank value.
 */
private const val EMPTY_VALUE = "—"
private const val WEEKDAY_SEPARATOR = ", "
/**
 * Joins the cap note and the package note into one run of sentences in a single Text.
 */
private const val NOTE_SEPARATOR = ". "

@Composable
fun AppointmentSeriesExtensionScreen(
    state: AppointmentSeriesExtensionUiState,
    formatter: AppointmentEditorFormatter?,
    callbacks: AppointmentSeriesExtensionCallbacks,
    modifier: Modifier = Modifier,
) {
    // Non-null only in the Ready state. The `== true` checks below turn null into false, so Save
    // is disabled and not busy for every other state.
    val ready = state as? AppointmentSeriesExtensionUiState.Ready

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("appointment-series-extension-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = APPOINTMENT_SERIES_EXTENSION_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top,
                    ),
                ),
        ) {
            // Drawn for every state, so the screen can always be closed, even while loading or
            // after a failure.
            AppointmentSeriesExtensionTopBar(
                canSave = ready?.canSave == true,
                isSaving = ready?.isSaving == true,
                onClose = callbacks.onClose,
                onSave = callbacks.onSave,
            )

            when (state) {
                // Inactive gets the same spinner as Loading.
                AppointmentSeriesExtensionUiState.Inactive,
                is AppointmentSeriesExtensionUiState.Loading -> AppointmentSeriesExtensionLoading()

                is AppointmentSeriesExtensionUiState.LoadFailed -> AppointmentSeriesExtensionFailure(
                    failure = state.failure,
                    onRetry = callbacks.onRetryLoad,
                )

                is AppointmentSeriesExtensionUiState.Ready -> AppointmentSeriesExtensionForm(
                    ready = state,
                    formatter = formatter,
                    onOpenEndDatePicker = callbacks.onOpenEndDatePicker,
                )
            }
        }
    }
}

@Composable
private fun AppointmentSeriesExtensionTopBar(
    canSave: Boolean,
    isSaving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // The children overlap in one Box: close is aligned to the start, the title to the centre, and
    // save to the end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = APPOINTMENT_SERIES_EXTENSION_TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        contentAlignment = Alignment.TopStart,
    ) {
        // Disabled while saving, so the screen cannot be closed in the middle of a save.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.appointment_series_dismiss_action),
            onClick = onClose,
            enabled = !isSaving,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        Text(
            text = stringResource(R.string.appointment_series_extension_title),
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = APPOINTMENT_SERIES_EXTENSION_TITLE_PADDING)
                .testTag("appointment-series-extension-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
        // Resolved here because stringResource can only run in composition, not inside the
        // semantics block. The button gets a null description, and this label is attached through
        // its modifier's semantics instead.
        val saveDescription = stringResource(R.string.appointment_series_extension_save_action)
        VelvitixToolbarSaveButton(
            iconRes = R.drawable.ic_check,
            contentDescription = null,
            onClick = onSave,
            enabled = canSave,
            busy = isSaving,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .testTag("appointment-series-extension-save-button")
                .semantics { contentDescription = saveDescription },
        )
    }
}

@Composable
private fun AppointmentSeriesExtensionForm(
    ready: AppointmentSeriesExtensionUiState.Ready,
    formatter: AppointmentEditorFormatter?,
    onOpenEndDatePicker: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The banner appears only when validation is non-null. It sits above the scrolling column,
        // so it stays visible while the form scrolls.
        ready.validation?.let { validation ->
            val description = stringResource(validation.messageRes())
            Text(
                text = description,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("appointment-series-extension-validation")
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
                    .semantics {
                        // Marks the node as an error for accessibility services. The polite live
                        // region announces the message when it appears or changes, without
                        // interrupting current speech.
                        error(description)
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(
                    start = VelvitixSpacing.large,
                    top = VelvitixSpacing.large,
                    end = VelvitixSpacing.large,
                    bottom = VelvitixSpacing.jumbo,
                ),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
        ) {
            VelvitixFormSection(
                title = stringResource(R.string.appointment_series_extension_rhythm_section),
            ) {
                val weekdaysLabel = stringResource(R.string.appointment_series_extension_weekdays_label)
                // The short titles are joined in the order `ready.weekdays` yields them, separated
                // by a comma and a space.
                val weekdaysValue = if (ready.weekdays.isEmpty()) {
                    EMPTY_VALUE
                } else {
                    ready.weekdays.map { weekday ->
                        appointmentRepeatWeekdayShortTitle(weekday)
                    }.joinToString(WEEKDAY_SEPARATOR)
                }
                VelvitixFormValueRow(
                    label = weekdaysLabel,
                    value = weekdaysValue,
                    modifier = Modifier.testTag("appointment-series-extension-weekdays"),
                )
                VelvitixFormRowDivider()
                val timeLabel = stringResource(R.string.appointment_series_extension_time_label)
                // With a null formatter the time row shows an empty string rather than failing.
                VelvitixFormValueRow(
                    label = timeLabel,
                    value = formatter?.time(ready.anchorStartsAt).orEmpty(),
                    modifier = Modifier.testTag("appointment-series-extension-time"),
                )
            }
            Text(
                text = stringResource(R.string.appointment_series_extension_rhythm_footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // hasHorizon decides whether the end date and summary appear at all. Without it, only
            // the unavailable message is shown under the rhythm section.
            if (ready.hasHorizon) {
                VelvitixFormCard {
                    val endDateLabel = stringResource(R.string.appointment_series_extension_end_date_label)
                    // The end date is converted to the start of its day in the series zone before
                    // formatting. If endDate is null, the conversion returns null, or the
                    // formatter is null, the row shows an empty string.
                    val endDateValue = ready.endDate?.startOfDayOrNull(ready.zoneId)
                        ?.let { endDate -> formatter?.weekdayDate(endDate) }
                        .orEmpty()
                    VelvitixFormValueRow(
                        label = endDateLabel,
                        value = endDateValue,
                        modifier = Modifier.testTag("appointment-series-extension-end-date"),
                        enabled = !ready.isSaving,
                        onClick = onOpenEndDatePicker,
                    )
                }

                AppointmentSeriesExtensionSummary(
                    ready = ready,
                    formatter = formatter,
                )
            } else {
                Text(
                    text = stringResource(R.string.appointment_series_extension_unavailable),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("appointment-series-extension-unavailable"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun AppointmentSeriesExtensionSummary(
    ready: AppointmentSeriesExtensionUiState.Ready,
    formatter: AppointmentEditorFormatter?,
) {
    // A null lastStartsAt selects the empty-summary text, whatever startDates holds.
    val lastDate = ready.lastStartsAt
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
        val summary = if (lastDate == null) {
            stringResource(R.string.appointment_series_extension_empty_summary)
        } else {
            // The count is both the plural selector and the first format argument, and the
            // formatted last date is the second. For example, 3 start dates select the matching
            // plural form filled with 3 and the formatted last date.
            val count = ready.startDates.size
            pluralStringResource(
                id = R.plurals.appointment_series_extension_summary,
                count = count,
                count,
                formatter?.weekdayDate(lastDate).orEmpty(),
            )
        }
        Text(
            text = summary,
            modifier = Modifier.testTag("appointment-series-extension-summary"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        val notes = buildList {
            // The note appears once the list reaches the extension limit of 99 dates.
            if (ready.startDates.size >= AppointmentSeriesSchedule.MAXIMUM_EXTENSION_COUNT) {
                // Added when startDates reaches MAXIMUM_EXTENSION_COUNT or more, with the constant
                // itself substituted into the note text.
                add(
                    stringResource(
                        R.string.appointment_series_extension_limit_note,
                        AppointmentSeriesSchedule.MAXIMUM_EXTENSION_COUNT,
                    ),
                )
            }
            val packageCoveredCount = ready.packageCoveredCount
            // Shown only when a covered count exists and is smaller than the number of dates. For
            // example, 4 covered of 6 dates adds a note with 4 and 6, while 6 of 6 or a null count
            // adds nothing.
            if (packageCoveredCount != null && packageCoveredCount < ready.startDates.size) {
                add(
                    stringResource(
                        R.string.appointment_editor_repeat_package_note,
                        packageCoveredCount,
                        ready.startDates.size,
                    ),
                )
            }
        }
        // No Text is emitted when neither note applies, so the summary column then holds only the
        // summary line.
        if (notes.isNotEmpty()) {
            Text(
                text = notes.joinToString(NOTE_SEPARATOR),
                modifier = Modifier.testTag("appointment-series-extension-note"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun AppointmentSeriesExtensionLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

@Composable
private fun AppointmentSeriesExtensionFailure(
    failure: AppointmentSeriesExtensionLoadFailure,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge)
            .testTag("appointment-series-extension-load-failure"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(
                when (failure) {
                    // READ_FAILED shows the check-failure text and is the only failure offered a
                    // retry. NOT_FOUND and NOT_AVAILABLE share the load-failure text and get no
                    // button.
                    AppointmentSeriesExtensionLoadFailure.READ_FAILED ->
                        R.string.appointment_series_extension_check_failure
                    AppointmentSeriesExtensionLoadFailure.NOT_FOUND,
                    AppointmentSeriesExtensionLoadFailure.NOT_AVAILABLE ->
                        R.string.appointment_series_extension_load_failure
                },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        // Retry is offered only for READ_FAILED, so the other failures leave the user with the
        // close action alone.
        if (failure == AppointmentSeriesExtensionLoadFailure.READ_FAILED) {
            Button(
                modifier = Modifier.testTag("appointment-series-extension-retry"),
                onClick = onRetry,
            ) {
                Text(stringResource(R.string.appointment_editor_retry_action))
            }
        }
    }
}

/**
 * Maps each validation result to its banner text. The `when` has no else branch, so a new
 * validation constant will not compile until it is mapped here. Note that READ_FAILED maps to the
 * load-failure text here, while the failure screen maps its own READ_FAILED to the check-failure
 * text. NO_NEW_DATES reuses the summary's empty-summary string.
 */
@StringRes
private fun AppointmentSeriesExtensionValidation.messageRes(): Int = when (this) {
    AppointmentSeriesExtensionValidation.READ_FAILED ->
        R.string.appointment_series_extension_load_failure

    AppointmentSeriesExtensionValidation.CHECK_FAILED ->
        R.string.appointment_series_extension_check_failure

    AppointmentSeriesExtensionValidation.SAVE_FAILED ->
        R.string.appointment_series_extension_failure

    AppointmentSeriesExtensionValidation.NO_NEW_DATES ->
        R.string.appointment_series_extension_empty_summary
}
