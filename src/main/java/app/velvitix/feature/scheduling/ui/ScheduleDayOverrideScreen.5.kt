package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixRadioRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.scheduling.R
import java.util.Locale

// List items of the day override form: date label, mode picker, explanation,
// custom-hours intervals and the validation/operation error message.
private fun LazyListScope.scheduleDayOverrideFormItems(
    ready: ScheduleDayOverrideEditorUiState.Ready,
    validationMessage: String?,
    locale: Locale,
    enabled: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    intervalsEnabled: Boolean,
    onIntervalChanged: (Int, ScheduleDayOverrideInterval) -> Unit,
    onIntervalRemoved: (Int) -> Unit,
    onIntervalAdded: () -> Unit,
    onIntervalAction: (Int) -> Unit,
) {
    // Fixed keys keep each item's identity stable while the conditional interval and message items
    // appear or disappear.
    item(key = "target-date") {
        VelvitixFormSectionLabel(
            text = formatScheduleDayOverrideDate(ready.draft.targetDate, locale),
            modifier = Modifier.testTag("schedule-day-override-date"),
        )
    }
    item(key = "modes") {
        ScheduleDayOverrideModePicker(ready.draft.mode, enabled, onModeChange)
    }
    item(key = "mode-explanation") {
        Text(
            scheduleDayOverrideModeExplanation(ready.draft.mode),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        )
    }
    // Interval items exist only in CUSTOM_HOURS mode. Switching to another mode removes them from
    // the list.
    if (ready.draft.mode == ScheduleDayOverrideMode.CUSTOM_HOURS) {
        item(key = "intervals-heading") {
            VelvitixFormSectionLabel(
                text = stringResource(R.string.scheduling_day_override_intervals_title),
            )
        }
        item(key = "intervals") {
            ScheduleDayOverrideIntervals(
                ready.draft,
                locale,
                intervalsEnabled,
                enabled,
                onIntervalChanged,
                onIntervalRemoved,
                onIntervalAdded,
                onIntervalAction,
            )
        }
    }
    if (validationMessage != null || ready.operationErrorMessage != null) {
        item(key = "validation") {
            // An operation error takes precedence over the validation message, so only one is
            // shown. The enclosing check guarantees one of them is non-null, so orEmpty never
            // yields the text shown.
            val errorMessage = ready.operationErrorMessage ?: validationMessage.orEmpty()
            val hasOperationError = ready.operationErrorMessage != null
            Text(
                text = errorMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(VelvitixSpacing.large)
                    .testTag("schedule-day-override-validation")
                    .semantics {
                        // Polite live region makes screen readers announce a changed message
                        // without interrupting. Only operation errors are marked as errors;
                        // validation text stays informational and keeps the muted color below.
                        liveRegion = LiveRegionMode.Polite
                        if (hasOperationError) {
                            error(errorMessage)
                        }
                    },
                color = if (hasOperationError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun ScheduleDayOverrideModePicker(
    mode: ScheduleDayOverrideMode,
    enabled: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
) {
    VelvitixFormCard {
        // One radio row per enum entry, in declaration order. Test tags use canonicalValue, so
        // renaming an entry keeps its tag unless that value changes too.
        ScheduleDayOverrideMode.entries.forEach { item ->
            VelvitixRadioRow(
                selected = item == mode,
                label = stringResource(item.titleRes),
                testTag = "schedule-day-override-mode-${item.canonicalValue}",
                enabled = enabled,
                onClick = { onModeChange(item) },
            )
        }
    }
}
