package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormValuePill
import app.velvitix.core.designsystem.VelvitixSpacing
import java.util.Locale
import java.util.UUID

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
    BoxWithConstraints(intervalModifier) {
        val density = LocalDensity.current
        // Stack when the width inside intervalModifier is below 420dp or the font scale is 1.5 or
        // more. For example, 380dp stacks at any scale, and 500dp stacks only at a scale of 1.5 or
        // above.
        if (maxWidth < INTERVAL_STACKED_WIDTH || density.fontScale >= LARGE_TEXT_STACKED_FONT_SCALE) {
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Boolean passed to onTimeClick is false for the start time and true for the
                // end time. Both layouts must keep this mapping and the same test tags, so callers
                // and tests work whichever layout is chosen.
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
                ScheduleDayOverrideEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onTimeClick = { onTimeClick(draft.id, true) },
                    onDeleteEndTimeClick = { onEndClick(draft.id) },
                    testTag = "schedule-day-override-${draft.id}-end",
                    modifier = Modifier.fillMaxWidth(),
                )
                if (showDelete) {
                    // In the stacked column the delete button is pushed to the end edge. In the
                    // row it simply follows the end control.
                    ScheduleDayOverrideDeleteIntervalButton(
                        intervalId = draft.id,
                        enabled = enabled,
                        onClick = onDelete,
                        modifier = Modifier.align(Alignment.End),
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both time controls take weight 1, so they split whatever width is left after the
                // dash and the optional delete button equally.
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
                // The dash separator appears only in the row layout. The stacked layout relies on
                // vertical order instead.
                Text(
                    text = "—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ScheduleDayOverrideEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onTimeClick = { onTimeClick(draft.id, true) },
                    onDeleteEndTimeClick = { onEndClick(draft.id) },
                    testTag = "schedule-day-override-${draft.id}-end",
                    modifier = Modifier.weight(1f),
                )
                if (showDelete) {
                    ScheduleDayOverrideDeleteIntervalButton(
                        intervalId = draft.id,
                        enabled = enabled,
                        onClick = onDelete,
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
    // The text depends on both is24Hour and locale, so the same minute can render differently per
    // device setting.
    val valueText = formatScheduleDayOverrideMinute(minute, is24Hour, locale)
    // A monospace value font gives every digit the same width, so times line up across rows.
    VelvitixFormValuePill(
        value = valueText,
        modifier = modifier.testTag(testTag),
        accessibilityLabel = label,
        enabled = enabled,
        onClick = onClick,
        valueFontFamily = FontFamily.Monospace,
    )
}

/**
 * Font scale at or above which intervals always stack, whatever the width.
 */
private const val LARGE_TEXT_STACKED_FONT_SCALE = 1.5f

/**
 * Available width below which intervals stack instead of sharing one row.
 */
private val INTERVAL_STACKED_WIDTH = 420.dp
