/*
 * Adds one radio row per duration option to a lazy list. The row whose minutes equal
 * selectedDurationMinutes shows as selected, and tapping any row reports its minutes through
 * onDurationSelected.
 */
package app.velvitix.feature.services.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

/** One selectable radio row per duration option of the duration picker sheet. */
internal fun LazyListScope.serviceDurationItems(
    durations: List<Int>,
    selectedDurationMinutes: Int,
    onDurationSelected: (Int) -> Unit,
) {
    // No key is given, so rows are keyed by position; a duplicated minute value would give two
    // rows that are both selected and share one test tag.
    items(durations) { durationMinutes ->
        val selected = durationMinutes == selectedDurationMinutes
        // The selectable modifier covers the full-width row with radio-button semantics, so the
        // whole row is the touch target and the selection an accessibility service reports.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = { onDurationSelected(durationMinutes) },
                )
                .testTag("service-duration-option-$durationMinutes")
                .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                .padding(horizontal = VelvitixSpacing.xLarge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null onClick keeps the radio from taking clicks or focus of its own, so the row
            // handles each tap exactly once.
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(VelvitixSpacing.medium))
            // The minutes value is passed as the format argument of the duration string resource.
            Text(
                text = stringResource(R.string.service_editor_duration_value, durationMinutes),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
