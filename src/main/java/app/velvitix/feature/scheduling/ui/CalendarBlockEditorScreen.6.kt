package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormNoteField
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixSpacing

// This file holds part of the calendar block editor screen: the temporal row that
// shows date and time pills, switching between a stacked column and a side-by-side
// row, and the note editor card.

/** Below this measured layout width, the date and time controls are stacked. */
private val STACKED_TEMPORAL_WIDTH = 420.dp

/** Minimum width of the time pill in the side-by-side layout. */
private val TIME_CONTROL_MIN_WIDTH = 88.dp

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
    // Resolved once outside the layout switch so both layouts use the same action labels.
    val dateDescription = stringResource(R.string.calendar_block_date_action)
    val timeDescription = stringResource(R.string.calendar_block_time_action)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.large),
    ) {
        // Stacks when the width left inside the padding is under 420.dp, or when font scale is 1.5
        // or more even on wide screens, since enlarged text would crowd the side-by-side pills.
        val stackTemporalControls =
            maxWidth < STACKED_TEMPORAL_WIDTH || LocalDensity.current.fontScale >= 1.5f
        if (stackTemporalControls) {
            Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
                Text(text = label, style = MaterialTheme.typography.bodyLarge)
                VelvitixFormValuePill(
                    text = dateText,
                    onClick = onDateClick,
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(dateTag),
                    actionLabel = dateDescription,
                    contentDescription = "$label, $dateDescription, $dateText",
                )
                // A null time hides the time pill in both layouts, so no node carries timeTag.
                if (timeText != null) {
                    VelvitixFormValuePill(
                        text = timeText,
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
                    text = dateText,
                    onClick = onDateClick,
                    enabled = enabled,
                    modifier = Modifier.weight(1.2f).testTag(dateTag),
                    actionLabel = dateDescription,
                    contentDescription = "$label, $dateDescription, $dateText",
                )
                if (timeText != null) {
                    // This pill has no weight, so the Row measures it first at its own width
                    // (never under 88.dp). The label and date then split the rest 1 : 1.2; with
                    // 220.dp left, the label gets 100.dp and the date 120.dp.
                    VelvitixFormValuePill(
                        text = timeText,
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
