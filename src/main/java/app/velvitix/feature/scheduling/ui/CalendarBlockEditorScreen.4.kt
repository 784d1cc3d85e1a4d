package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Material's minimum touch target size, so the delete button stays easy to tap even with short
 * text.
 */
private val MIN_TOUCH_TARGET = 48.dp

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
    // Keyed on locale so the formatter is rebuilt only when the locale changes, not on every
    // recomposition.
    val dateFormatter =
        remember(locale) {
            DateTimeFormatter
                .ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale)
        }
    // Must also be keyed on is24Hour, or toggling the clock setting would keep showing the old
    // 12/24-hour format.
    val timeFormatter =
        remember(locale, is24Hour) {
            systemTimeOfDayFormat(locale, is24Hour).formatter()
        }
    val draft = state.draft
    val presentationZoneId = getPresentationZoneId(state)
    val startDate = displayStartDate(draft, presentationZoneId)
    val endDate = displayEndDate(draft, presentationZoneId)
    // Times are taken in the presentation zone rather than the system zone, so the dates and times
    // shown here always describe the same moment.
    val startTime = draft.startsAt.atZone(presentationZoneId).toLocalTime()
    val endTime = draft.endsAt.atZone(presentationZoneId).toLocalTime()
    // The IME padding is applied inside the navigation bar padding, so it adds only the keyboard
    // height beyond the bar and the note field stays visible above the keyboard.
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
        // Stable keys let items keep their state and position when the optional rows below appear
        // or disappear.
        item(key = "event-heading") { EventHeading() }
        item(key = "event-card") {
            CalendarBlockEventCard(
                draft = draft,
                inputEnabled = state.inputEnabled,
                onTitleChange = onTitleChange,
                onAllDayChange = onAllDayChange,
            )
        }
        item(key = "when-heading") { WhenHeading() }
        item(key = "when-card") {
            CalendarBlockWhenCard(
                allDay = draft.isAllDay,
                startDate = dateFormatter.format(startDate.toLocalDate()),
                endDate = dateFormatter.format(endDate.toLocalDate()),
                startTime = timeFormatter.format(startTime),
                endTime = timeFormatter.format(endTime),
                inputEnabled = state.inputEnabled,
                onOpenPicker = onOpenPicker,
            )
        }
        if (draft.isAllDay) {
            item(key = "all-day-footer") { AllDayFooter() }
        }
        item(key = "note-heading") { NoteHeading() }
        item(key = "note-card") {
            CalendarBlockNoteEditor(
                note = draft.note,
                inputEnabled = state.inputEnabled,
                onNoteChange = onNoteChange,
            )
        }
        // The row is added only while an error message exists.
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
                                // Marking the text as an error with a polite live region lets
                                // screen readers announce it when it appears, without interrupting
                                // speech already in progress.
                                error(operationError)
                                liveRegion = LiveRegionMode.Polite
                            },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Delete is offered only when editing an existing block.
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
                    // An explicit color overrides TextButton's disabled tint, so the disabled
                    // state has to pick its own muted color here.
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
