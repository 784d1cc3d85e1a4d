/*
 * Draws a small pill-shaped badge holding a repeat icon and a one-line title. Both are tinted with
 * the theme's onSurfaceVariant color, and the fill is that same color made translucent.
 * Accessibility services see the whole badge as a single node with one spoken description.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import app.velvitix.R

@Composable
fun AppointmentSeriesBadge(
    modifier: Modifier = Modifier,
) {
    // Read here rather than inside the semantics block, because stringResource is composable and
    // that lambda is not; the lambda captures the resolved string.
    val accessibilityDescription = stringResource(R.string.appointment_series_badge_description)
    val foregroundColor = MaterialTheme.colorScheme.onSurfaceVariant
    // clearAndSetSemantics replaces the child icon's and text's semantics, so a screen reader
    // announces only this description instead of also reading the visible title.
    Surface(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = accessibilityDescription
        },
        shape = CircleShape,
        color = foregroundColor.copy(alpha = AppointmentBadgeMetrics.FILL_ALPHA),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = AppointmentBadgeMetrics.horizontalPadding,
                vertical = AppointmentBadgeMetrics.verticalPadding,
            ),
            horizontalArrangement = Arrangement.spacedBy(AppointmentBadgeMetrics.iconSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null because the badge-level description already covers the icon.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_triangle_circlepath),
                contentDescription = null,
                modifier = Modifier.size(AppointmentBadgeMetrics.iconSize),
                tint = foregroundColor,
            )
            // One line with an ellipsis keeps the badge to a single row when the title is long or
            // the font is scaled up.
            Text(
                text = stringResource(R.string.appointment_series_badge_title),
                color = foregroundColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
