package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.feature.scheduling.domain.CalendarDayProjection
import java.util.Locale

// Members used here that are declared elsewhere in this file:
// @Composable private fun CalendarMarkers(projection: CalendarDayProjection, selected: Boolean, inCurrentMonth: Boolean)
// @Composable private fun calendarDayDescription(projection: CalendarDayProjection, selected: Boolean, adjacentMonth: Boolean, locale: Locale): String
// @Composable private fun dayBackgroundColor(projection: CalendarDayProjection, adjacentMonth: Boolean): Color

private val CALENDAR_CELL_HEIGHT = 52.dp
private val CALENDAR_DAY_CONTENT_SPACING = 5.dp
private val CALENDAR_DAY_NUMBER_SIZE = 28.dp
private val CALENDAR_DAY_CORNER_RADIUS = 8.dp
private val CALENDAR_DAY_OUTLINE_WIDTH = 1.dp
private val CALENDAR_DAY_OUTLINE_DASH = 3.dp

@Composable
private fun CalendarDayCell(
    projection: CalendarDayProjection,
    selected: Boolean,
    adjacentMonth: Boolean,
    locale: Locale,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    val description = calendarDayDescription(projection, selected, adjacentMonth, locale)
    val backgroundColor = dayBackgroundColor(projection, adjacentMonth)
    // Null load means no bar, and clamping keeps the bar inside the cell: 1.4 becomes 1f and -0.2
    // becomes 0f.
    val loadFraction = projection.loadFraction?.toFloat()?.coerceIn(0f, 1f) ?: 0f
    val primary = MaterialTheme.colorScheme.primary
    val isToday = projection.isToday()
    // A null availability counts as configured, and cells of adjacent months never get the dashed
    // outline.
    val unconfigured =
        !adjacentMonth && projection.availability?.state == DayAvailabilityState.UNCONFIGURED
    val outline = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.28f)
    // Keyed on every value the lambda reads, so drawBehind keeps the same lambda across
    // recompositions until one of them changes. isToday is read through projection, which is a
    // key.
    val drawing =
        remember<DrawScope.() -> Unit>(
            backgroundColor,
            adjacentMonth,
            loadFraction,
            primary,
            projection,
            selected,
            unconfigured,
            outline,
        ) {
            {
                // Layers are drawn in order: background, load bar, today tint, selection tint,
                // then the outline on top.
                drawRect(backgroundColor)
                if (!adjacentMonth && loadFraction > 0f) {
                    // Load bar fills the cell from the bottom up.
                    val height = size.height * loadFraction
                    drawRect(
                        color = primary.copy(alpha = 0.26f),
                        topLeft = Offset(0f, size.height - height),
                        size = Size(size.width, height),
                    )
                }
                // Today is tinted only within the shown month, matching the text colour rule
                // below.
                if (!adjacentMonth && projection.isToday()) {
                    drawRect(primary.copy(alpha = 0.08f))
                }
                if (selected) {
                    drawRect(primary.copy(alpha = 0.18f))
                }
                if (unconfigured) {
                    // The stroke is inset by half its width so the clip does not cut it. At
                    // density 2, 1.dp is 2px: the offset is 1px, the size shrinks by 2px, and the
                    // 16px corner becomes 15px to follow the clip's curve.
                    val stroke = CALENDAR_DAY_OUTLINE_WIDTH.toPx()
                    val dash = CALENDAR_DAY_OUTLINE_DASH.toPx()
                    val radius = CALENDAR_DAY_CORNER_RADIUS.toPx()
                    drawRoundRect(
                        color = outline,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(radius - stroke / 2f, radius - stroke / 2f),
                        style =
                            Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                            ),
                    )
                }
            }
        }
    // Clip comes before drawBehind, so the background and load bar take the rounded corners.
    val baseModifier =
        modifier
            .height(CALENDAR_CELL_HEIGHT)
            .clip(RoundedCornerShape(CALENDAR_DAY_CORNER_RADIUS))
            .drawBehind(drawing)
    // Decorative cells get no click target, semantics or test tag.
    val semanticsAndClick =
        if (decorative) {
            Modifier
        } else {
            Modifier
                .clickable(
                    interactionSource = null,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics(mergeDescendants = true) {
                    this.selected = selected
                    contentDescription = description
                }.testTag("calendar-day-${projection.date.canonicalValue}")
        }
    Box(
        modifier = baseModifier.then(semanticsAndClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(CALENDAR_DAY_CONTENT_SPACING),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(CALENDAR_DAY_NUMBER_SIZE)
                        .then(
                            if (selected) {
                                Modifier
                                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                            } else {
                                Modifier
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = projection.date.day.toString(),
                    style = MaterialTheme.typography.bodyMedium,
                    color =
                        when {
                            // The order matters: selection wins over adjacent month, which wins
                            // over today.
                            selected -> MaterialTheme.colorScheme.onPrimary
                            adjacentMonth -> {
                                MaterialTheme.colorScheme.onSurfaceVariant
                                    .copy(alpha = 0.45f)
                            }

                            isToday -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            CalendarMarkers(
                projection = projection,
                selected = selected,
                inCurrentMonth = !adjacentMonth,
            )
        }
    }
}
