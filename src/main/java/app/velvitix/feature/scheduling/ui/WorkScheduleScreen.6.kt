package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import java.util.Locale

// Clickable row that presents one future schedule version,
// with its title, its day summary and an edit icon.
@Composable
internal fun WorkScheduleFutureVersionRow(
    model: WorkScheduleVersionUiModel,
    locale: Locale,
    is24Hour: Boolean,
    onClick: () -> Unit,
) {
    // The test tag embeds model.id, so ids must be unique among the rows shown for a test to find
    // exactly one row.
    Surface(
        onClick = onClick,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("work-schedule-future-${model.id}")
                .semantics { role = Role.Button },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Top alignment keeps the icon level with the title when the day summary spans several
        // lines.
        Row(
            modifier = Modifier.padding(VelvitixSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the text all width left after the fixed-size icon, so long titles
            // wrap instead of pushing the icon off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            ) {
                // Marking the title as a heading lets screen reader users jump from one version to
                // the next.
                Text(
                    text =
                        stringResource(
                            R.string.work_schedule_future_item_title,
                            formatScheduleDate(model.effectiveFrom, locale),
                        ),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                WorkScheduleVersionSummary(model.days, locale, is24Hour)
            }
            // The icon has no description because the whole Surface is the click target and
            // already carries Role.Button, so a screen reader announces the row once as a button.
            Icon(
                painter = painterResource(R.drawable.ic_edit),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ICON_SIZE),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

private val ACTION_ICON_SIZE = 20.dp
