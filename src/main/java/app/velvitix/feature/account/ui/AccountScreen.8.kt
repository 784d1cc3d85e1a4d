package app.velvitix.feature.account.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.sync.ui.SyncConflictCountBadge

@Composable
private fun AccountLabeledRow(
    label: String,
    value: String,
    testTag: String,
) {
    val labelStyle = MaterialTheme.typography.bodyLarge
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // propagateMinConstraints = false keeps the 44.dp minimum height off the content, so the text
    // keeps its own height and CenterStart centres it vertically.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small)
                .testTag(testTag),
        contentAlignment = Alignment.CenterStart,
        propagateMinConstraints = false,
    ) {
        // Passing this BoxWithConstraints scope gives the content the row's constraints after
        // padding. The remembered measurer is reused across recompositions.
        accountLabeledRowContent(
            label = label,
            value = value,
            style = labelStyle,
            density = density,
            measurer = textMeasurer,
            scope = this,
        )
    }
}

@Composable
private fun AccountConflictsSection(
    conflictBadgeCount: Int,
    onOpenConflicts: () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // clickable comes before padding, so the horizontal padding is part of the tap target.
        // heightIn keeps that target at least 56.dp tall.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(onClick = onOpenConflicts)
                    .padding(horizontal = VelvitixSpacing.large)
                    .testTag("account-sync-conflicts-link"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is decorative and has no description; the text next to it labels the row.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_triangle_branch),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) takes all the leftover width, which pushes the badge and chevron to the
            // end of the row.
            Text(
                text = stringResource(R.string.sync_account_conflicts_link),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // A count of zero or below shows no badge, and the chevron then sits right after the
            // text.
            if (conflictBadgeCount > 0) {
                SyncConflictCountBadge(
                    count = conflictBadgeCount,
                    modifier = Modifier.padding(end = VelvitixSpacing.small),
                )
            }
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
