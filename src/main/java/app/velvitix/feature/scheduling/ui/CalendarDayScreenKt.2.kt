package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val CALENDAR_BADGE_HORIZONTAL_PADDING = 7.dp
private val CALENDAR_BADGE_VERTICAL_PADDING = 3.dp
private val CALENDAR_BADGE_SPACING = 6.dp

// An appointment's small meta badge: an optional icon followed by a
// single-line label, laid out in a row.
@Composable
private fun CalendarAppointmentMetaBadge(
    iconRes: Int?,
    text: String,
    color: Color,
) {
    Row(
        modifier = Modifier.padding(
            horizontal = CALENDAR_BADGE_HORIZONTAL_PADDING,
            vertical = CALENDAR_BADGE_VERTICAL_PADDING,
        ),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_BADGE_SPACING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the row holds only the label, and spacedBy adds gaps only between children,
        // so the text then starts right at the horizontal padding.
        if (iconRes != null) {
            // The icon has no content description, so screen readers announce only the label. It
            // shares the label's color.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = color,
            )
        }
        // Long labels are cut with an ellipsis instead of wrapping, so the badge stays one line
        // tall.
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
