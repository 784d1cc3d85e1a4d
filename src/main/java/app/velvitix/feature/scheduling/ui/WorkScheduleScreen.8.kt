package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixSwitchColors
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.util.Locale
import java.util.UUID

/**
 * Keeps the add-interval button at least 48 dp tall, the Material minimum touch size, whatever its
 * text measures.
 */
private val MIN_TOUCH_TARGET = 48.dp

@Composable
private fun WorkScheduleEffectiveDateSection(
    date: ScheduleDate,
    locale: Locale,
    editable: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
) {
    VelvitixFormCard {
        // A null onClick leaves a locked date shown but not clickable, and the locked title tells
        // the user why.
        VelvitixFormValueRow(
            title =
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
        // toggleable comes before padding, so the whole row, padding included, acts as the touch
        // area. The row's testTag sits on the toggleable node, so tests can toggle the day by
        // tapping it.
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

        // Intervals and the add button are shown only while the day is marked as working.
        if (day.isEnabled) {
            // Each interval gets a divider above it, which also separates the first one from the
            // switch row.
            day.intervals.forEachIndexed { index, interval ->
                HorizontalDivider(
                    modifier = Modifier.padding(start = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // canDelete is false when only one interval is left, so this editor never offers
                // to delete an enabled day's last interval. The test tag uses the position, not
                // the id, so tags shift after a deletion.
                WorkScheduleIntervalEditor(
                    weekday = day.weekday,
                    interval = interval,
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
            // Both the screen-wide enabled flag and the day's own canAddInterval must hold before
            // another interval can be added.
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
