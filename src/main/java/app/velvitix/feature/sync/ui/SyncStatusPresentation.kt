/*
 * Renders a conflict count as white small-label text on a circular warning-accent background, with
 * the text taken from SyncConflictPresentation.badgeText.
 */
package app.velvitix.feature.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvitix.core.designsystem.velvitixStatusColors

/** Shows the sync conflict count as a small warning-colored badge. */
@Composable
fun SyncConflictCountBadge(
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Background comes before padding, so the circle fills the padded area; the caller's modifier
    // is applied first, and the test tag covers the whole badge so UI tests find it whatever the
    // count text is.
    Text(
        text = SyncConflictPresentation.badgeText(count),
        modifier = modifier
            .background(MaterialTheme.velvitixStatusColors.warning.accent, CircleShape)
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("sync-conflict-badge"),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}
