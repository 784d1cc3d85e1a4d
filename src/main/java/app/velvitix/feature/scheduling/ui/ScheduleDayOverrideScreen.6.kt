package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDefaults
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.scheduling.R
import java.util.Locale
import java.util.UUID

// This file holds part 6 of the schedule day override screen's top-level declarations:
// the mode picker's content and the interval list with its interval rows.
// Members used here but declared in other parts:
//   @Composable private fun scheduleDayOverrideModeTitle(mode: ScheduleDayOverrideMode): String
//   @Composable fun BoxWithConstraintsScope.ScheduleDayOverrideIntervalRowLambda0(draft: ScheduleIntervalDraft, locale: Locale, is24Hour: Boolean, enabled: Boolean, onOpenTime: (UUID, Boolean) -> Unit, onRequestMakeEndEditable: (UUID) -> Unit, canDelete: Boolean, onDelete: () -> Unit)

private val MIN_TOUCH_TARGET = 48.dp

@Composable
fun ColumnScope.ScheduleDayOverrideModePickerLambda0(
    mode: ScheduleDayOverrideMode,
    enabled: Boolean,
    onSelect: (ScheduleDayOverrideMode) -> Unit,
) {
    ScheduleDayOverrideMode.entries.forEachIndexed { index, option ->
        if (index > 0) VelvitixFormRowDivider()
        // Locale.ROOT keeps test tags identical on every device locale; a locale-sensitive
        // lowercase could turn "I" into a dotless "ı" in Turkish.
        val tag = "schedule-day-override-mode-${option.name.lowercase(Locale.ROOT)}"
        // Keyed on onSelect and option, so the row keeps the same click lambda across
        // recompositions and only gets a new one when the callback or entry changes.
        val onClick = remember(onSelect, option) { { onSelect(option) } }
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
            Text(
                text = scheduleDayOverrideModeTitle(option),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The radio is purely visual. The Row's selectable already handles taps and reports
            // the radio role, so the button takes no click and its semantics are cleared, which
            // keeps screen readers from announcing each option twice.
            RadioButton(
                selected = option == mode,
                onClick = null,
                modifier = Modifier.clearAndSetSemantics { },
                enabled = enabled,
            )
        }
    }
}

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
    VelvitixFormCard(
        modifier = Modifier.testTag("schedule-day-override-intervals"),
    ) {
        draft.intervals.forEachIndexed { index, interval ->
            if (index > 0) VelvitixFormRowDivider()
            // The delete control is turned off whenever just one interval remains, so the list can
            // never be emptied from a row. Every row gets the same value.
            val canDelete = draft.intervals.size > 1
            val onDelete = remember(onDeleteInterval, interval) { { onDeleteInterval(interval.id) } }
            // Row test tags follow list position, not interval id, so the tags of later rows shift
            // down after a deletion.
            ScheduleDayOverrideIntervalRow(
                draft = interval,
                locale = locale,
                is24Hour = is24Hour,
                enabled = enabled,
                canDelete = canDelete,
                onOpenTime = onOpenTime,
                onRequestMakeEndEditable = onRequestMakeEndEditable,
                onDelete = onDelete,
                modifier = Modifier.testTag("schedule-day-override-interval-$index"),
            )
        }
        // This divider sits between the last interval and the add button. An empty list shows the
        // button without it.
        if (draft.intervals.isNotEmpty()) {
            HorizontalDivider(
                modifier = Modifier.padding(start = VelvitixSpacing.large),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
        // Adding needs both the screen-wide enabled flag and the draft's own canAddInterval.
        TextButton(
            onClick = onAddInterval,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                .testTag("schedule-day-override-add-interval"),
            enabled = enabled && draft.canAddInterval,
            contentPadding = PaddingValues(VelvitixSpacing.large),
        ) {
            // No content description, because the text label beside the icon already names the
            // action.
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = null,
            )
            Spacer(Modifier.width(VelvitixSpacing.small))
            Text(stringResource(R.string.schedule_day_override_add_interval))
        }
    }
}

@Composable
private fun ScheduleDayOverrideIntervalRow(
    draft: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    canDelete: Boolean,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The lambda is a BoxWithConstraintsScope extension, so this box lets it read the row's
    // available width.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        ScheduleDayOverrideIntervalRowLambda0(
            draft,
            locale,
            is24Hour,
            enabled,
            onOpenTime,
            onRequestMakeEndEditable,
            canDelete,
            onDelete,
        )
    }
}
