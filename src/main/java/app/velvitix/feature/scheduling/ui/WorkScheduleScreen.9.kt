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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.ScheduleWeekday
import java.util.Locale
import java.util.UUID

/**
 * Below this width, or at a font scale of 1.5 and above, the interval controls stack in a column.
 */
private val INTERVAL_STACKED_WIDTH = 420.dp

@Composable
private fun WorkScheduleIntervalEditor(
    weekday: ScheduleWeekday,
    draft: ScheduleIntervalDraft,
    locale: Locale,
    is24Hour: Boolean,
    enabled: Boolean,
    canDelete: Boolean,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth lets maxWidth reflect the full width offered by the parent, which drives the
    // layout choice.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Lay the controls out in one row only when there is enough width and the font scale is moderate.
        val extremeFontScale = LocalDensity.current.fontScale >= 1.5f
        if (maxWidth >= INTERVAL_STACKED_WIDTH && !extremeFontScale) {
            Row(
                Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The remember key includes draft, so the wrapped lambda is rebuilt whenever the
                // draft changes; the false flag marks the start time and true the end time.
                WorkScheduleTimeControl(
                    text = stringResource(R.string.work_schedule_editor_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, false) } },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-start",
                    modifier = Modifier.weight(1f)
                )
                // The dash appears only in the row layout; the column stacks start above end
                // without it.
                Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Both time controls take weight(1f), so they split evenly whatever width is left
                // after the dash and the delete button.
                WorkScheduleEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, true) } },
                    onRequestMakeEndEditable = remember(onRequestMakeEndEditable, draft) {
                        { onRequestMakeEndEditable(draft.id) }
                    },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-end",
                    modifier = Modifier.weight(1f)
                )
                // With canDelete false the button is left out entirely, so the two time controls
                // take its width.
                if (canDelete) {
                    WorkScheduleDeleteIntervalButton(
                        enabled = enabled,
                        onDelete = onDelete
                    )
                }
            }
        } else {
            Column(
                Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.Start
            ) {
                // The test tags match the row layout's tags, so the same node is found whichever
                // layout is chosen.
                WorkScheduleTimeControl(
                    text = stringResource(R.string.work_schedule_editor_interval_start),
                    minute = draft.startMinute,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, false) } },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-start",
                    modifier = Modifier.fillMaxWidth()
                )
                WorkScheduleEndTimeControl(
                    draft = draft,
                    locale = locale,
                    is24Hour = is24Hour,
                    enabled = enabled,
                    onOpenTime = remember(onOpenTime, draft) { { onOpenTime(draft.id, true) } },
                    onRequestMakeEndEditable = remember(onRequestMakeEndEditable, draft) {
                        { onRequestMakeEndEditable(draft.id) }
                    },
                    testTag = "work-schedule-${weekday.rawValue}-${draft.id}-end",
                    modifier = Modifier.fillMaxWidth()
                )
                if (canDelete) {
                    // In the column, the delete button sits at the end edge, below the end
                    // control.
                    WorkScheduleDeleteIntervalButton(
                        enabled = enabled,
                        onDelete = onDelete,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
        }
    }
}
