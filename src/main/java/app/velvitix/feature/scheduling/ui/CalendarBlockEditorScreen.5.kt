package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormTextField
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixSwitchColors

/**
 * A single enabled flag gates both the title field and the all-day toggle, so a disabled card
 * ignores both.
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
        // toggleable sits before padding, so the whole row, padding included, is the tap target,
        // and it announces as one switch. The switch below has its semantics cleared so that it is
        // not a second focusable control.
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
            // weight(1f) lets the label take the free width, which pushes the switch to the row's
            // end.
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

@Composable
private fun CalendarBlockTitleEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    VelvitixFormTextField(
        value = value,
        onValueChange = onValueChange,
        prompt = stringResource(R.string.calendar_block_title_prompt),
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
 * isAllDay selects both the label strings and whether the time texts are shown. The date and time
 * texts arrive already formatted.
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
        // When isAllDay is true, takeUnless yields null, so no time text is passed and only the
        // date is shown for the start.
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
            startDateTestTag = "calendar-block-start-date",
            startTimeTestTag = "calendar-block-start-time",
            onDateClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.START_DATE) } },
            onTimeClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.START_TIME) } },
        )
        VelvitixFormRowDivider()
        // This mirrors the start row. The end tags go through the parameters named
        // startDateTestTag and startTimeTestTag.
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
            startDateTestTag = "calendar-block-end-date",
            startTimeTestTag = "calendar-block-end-time",
            onDateClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.END_DATE) } },
            onTimeClick = remember(onOpenPicker) { { onOpenPicker(CalendarBlockEditorPicker.END_TIME) } },
        )
    }
}
