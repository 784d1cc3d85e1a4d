package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.time.InstantInterval
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shared by the gradient and the trailing spacer; both must use the same width.
 */
private val FREE_TIME_TRAILING_FADE_WIDTH = 22.dp
private val CALENDAR_AVAILABILITY_ICON_SIZE = 24.dp

@Composable
private fun CalendarFreeTimeCard(
    availability: DayAvailability,
    canEditDay: Boolean,
    onEditDay: () -> Unit,
    onScheduleClick: () -> Unit,
    onFreeIntervalClick: (InstantInterval) -> Unit,
    formatter: DateTimeFormatter,
    zone: ZoneId,
) {
    Surface {
        Column(
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The when covers every availability state. Only the unconfigured state offers
            // scheduling and never an edit button; every other state shows edit only when
            // canEditDay is true.
            when (availability.state) {
                DayAvailabilityState.UNCONFIGURED -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                ) {
                    // Icons here are decorative; the text beside them carries the meaning for
                    // accessibility.
                    Icon(
                        painter = painterResource(R.drawable.ic_calendar_warning),
                        contentDescription = null,
                        modifier = Modifier.size(CALENDAR_AVAILABILITY_ICON_SIZE),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.calendar_schedule_unconfigured_compact),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(
                        onClick = onScheduleClick,
                        modifier = Modifier.testTag("calendar-day-schedule-action"),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(stringResource(R.string.calendar_start_scheduling))
                        }
                    }
                }
                DayAvailabilityState.DAY_OFF -> CalendarAvailabilityStatus(
                    text = stringResource(R.string.calendar_day_off),
                    iconRes = R.drawable.ic_moon_zzz,
                    showEditDay = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.FINISHED -> CalendarAvailabilityStatus(
                    text = stringResource(R.string.calendar_workday_finished),
                    iconRes = R.drawable.ic_check_circle,
                    showEditDay = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.FULLY_BOOKED -> CalendarAvailabilityStatus(
                    text = stringResource(R.string.calendar_fully_booked),
                    iconRes = R.drawable.ic_calendar_badge_minus,
                    showEditDay = canEditDay,
                    onEditDay = onEditDay,
                )
                DayAvailabilityState.AVAILABLE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Offscreen compositing lets the DstIn rectangle mask only this row's pixels.
                    // Without it the blend would cut through to the Surface behind and leave a
                    // hole instead of a fade.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                // Content must be drawn first, because DstIn keeps what is already
                                // drawn and scales its alpha by the gradient: fully opaque up to
                                // fadeWidth from the right edge, then falling to transparent.
                                drawContent()
                                // Fade out the trailing edge of the scrollable chip row
                                val fadeWidth = FREE_TIME_TRAILING_FADE_WIDTH.toPx()
                                drawRect(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(Color.Black, Color.Transparent),
                                        startX = size.width - fadeWidth,
                                        endX = size.width,
                                    ),
                                    blendMode = BlendMode.DstIn,
                                )
                            }
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label ends at the exclusive end instant, joined by an en dash. With
                        // an HH:mm formatter, an interval from 09:00 to 10:30 in the zone reads
                        // "09:00–10:30". Test tags follow list position, not interval identity.
                        availability.freeIntervals.forEachIndexed { index, interval ->
                            val label = formatter.format(interval.start.atZone(zone)) +
                                "\u2013" +
                                formatter.format(interval.endExclusive.atZone(zone))
                            val chipAccessibilityLabel = stringResource(
                                R.string.calendar_free_time_chip_description,
                                label,
                            )
                            // The visible chip is smaller than a touch target. This box enlarges
                            // the tappable area and centres the chip in it.
                            Box(modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { onFreeIntervalClick(interval) },
                                )
                                .testTag("calendar-free-time-$index")
                                .clearAndSetSemantics {
                                    contentDescription = chipAccessibilityLabel
                                }
                                .minimumInteractiveComponentSize(), contentAlignment = Alignment.Center) {
                                Surface(
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                                ) {
                                    Text(
                                        text = label,
                                        modifier = Modifier.padding(horizontal = VelvitixSpacing.medium, vertical = 6.dp),
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Medium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                        // The trailing gap equals the fade width, so at full scroll the last chip
                        // sits clear of the fade and shows at full opacity. With no free
                        // intervals, only this gap is laid out.
                        Spacer(Modifier.width(FREE_TIME_TRAILING_FADE_WIDTH))
                    }
                    if (canEditDay) {
                        CalendarEditDayButton(onEditDay)
                    }
                }
            }
        }
    }
}
