package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixSpacing
import java.util.Locale
import java.util.UUID

// An interval ending at this minute ends at midnight of the next day.
private const val MIDNIGHT_END_MINUTE = 1_440
/**
 * Shared minimum size for the edit and delete buttons.
 */
private val MIN_TOUCH_TARGET = 48.dp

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
    // An end of 1440 has no clock time the picker can show, so it gets a fixed pill instead, and
    // leaving midnight goes through onRequestMakeEditable rather than onOpenTime.
    if (draft.endMinute != MIDNIGHT_END_MINUTE) {
        ScheduleDayOverrideTimeControl(
            label = stringResource(R.string.schedule_day_override_interval_end),
            minute = draft.endMinute,
            locale = locale,
            is24Hour = is24Hour,
            enabled = enabled,
            onOpenTime = onOpenTime,
            testTag = testTag,
            modifier = modifier,
        )
    } else {
        val midnightAccessibilityLabel = stringResource(R.string.schedule_day_override_midnight_accessibility)
        VelvitixFormValuePill(
            label = stringResource(R.string.schedule_day_override_midnight),
            modifier = modifier.testTag(testTag),
            caption = stringResource(R.string.schedule_day_override_interval_end),
            accessibilityLabel = midnightAccessibilityLabel,
            fontFamily = FontFamily.Monospace,
        ) {
            // This button is the only control that leaves the midnight display; its tag is derived
            // from the caller's tag with an "-edit" suffix.
            TextButton(
                onClick = onRequestMakeEditable,
                modifier = Modifier
                    .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                    .testTag("$testTag-edit"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = VelvitixSpacing.xSmall),
            ) {
                Text(text = stringResource(R.string.schedule_day_override_interval_end_edit))
            }
        }
    }
}

@Composable
private fun ScheduleDayOverrideDeleteIntervalButton(
    intervalId: UUID,
    enabled: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val deleteIntervalLabel = stringResource(R.string.schedule_day_override_delete_interval)
    // The tag embeds the interval id so each row's delete button can be told apart.
    IconButton(
        onClick = onDelete,
        modifier = modifier
            .size(MIN_TOUCH_TARGET)
            .testTag("schedule-day-override-${intervalId}-delete")
            .semantics { contentDescription = deleteIntervalLabel },
        enabled = enabled,
    ) {
        // The minus glyph carries no spoken text; the content description above supplies the
        // label.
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

@Composable
private fun ScheduleDayOverrideTimePickerDialog(
    selectedMinute: Int,
    isEnd: Boolean,
    is24Hour: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Splits minutes since midnight into picker fields, e.g. 570 becomes hour 9, minute 30.
    val timeState = rememberTimePickerState(
        initialHour = selectedMinute / 60,
        initialMinute = selectedMinute % 60,
        is24Hour = is24Hour,
    )

    // Cancel and outside dismissal both only call onDismiss, so no minute is reported unless OK is
    // pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSelect(timeState.hour * 60 + timeState.minute) }) {
                Text(text = stringResource(android.R.string.ok))
            }
        },
        modifier = Modifier.testTag("schedule-day-override-time-picker"),
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(
                text = stringResource(
                    if (isEnd) {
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
