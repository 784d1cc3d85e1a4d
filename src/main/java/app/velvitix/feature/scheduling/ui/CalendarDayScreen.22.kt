package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import java.time.ZoneId
import java.util.Locale

// This file holds part of the calendar day screen's top-level declarations: the
// appointment price badge, the agenda event row and a semantics helper for action bars.
@Composable
private fun CalendarAppointmentPriceBadge(
    amountMinor: Long,
    isFullyPaid: Boolean,
    formatter: RubleAmountFormatter,
) {
    val amount = formatter.compact(amountMinor)
    val container =
        if (isFullyPaid) MaterialTheme.velvitixStatusColors.success.onContainer else MaterialTheme.colorScheme.onSurfaceVariant
    val icon =
        if (isFullyPaid) R.drawable.ic_check_circle_filled else R.drawable.ic_payment_circle
    // When fully paid, the amount is wrapped in a paid-in-full phrase. Otherwise the bare amount
    // is read.
    val contentDescription = if (isFullyPaid) {
        stringResource(R.string.client_detail_paid_in_full, amount)
    } else {
        amount
    }
    CalendarAppointmentMetaBadge(
        amount,
        container,
        icon,
        contentDescription,
    )
}

/**
 * Builds a semantics block that announces exactly one of the two labels.
 */
private fun calendarAppointmentActionBarDescription(
    preferPrimary: Boolean,
    primary: String,
    secondary: String,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = if (preferPrimary) primary else secondary
}

@Composable
private fun CalendarEventRow(
    item: CalendarAgendaItemProjection.EventItem,
    locale: Locale,
    zoneId: ZoneId,
    is24Hour: Boolean,
    onClick: () -> Unit,
    slot: CalendarAgendaSlot,
) {
    val block = item.calendarBlock
    // Keyed on locale and the 24-hour flag only, so the formatter is rebuilt when either changes.
    // The zone is applied per format call and needs no key.
    val timeFormatter = remember(locale, is24Hour) {
        systemTimeOfDayFormat(locale, is24Hour).formatter()
    }
    // Holds either the all-day label or a range such as 10:00–11:30. The end is exclusive, so a
    // one-hour block starting at 10:00 shows 10:00–11:00.
    val amount = when {
        block.isAllDay -> stringResource(
            if (block.isMultiDayAllDay) R.string.calendar_event_all_day_multiple else R.string.calendar_event_all_day,
        )
        else -> {
            // Only all-day blocks may lack a display interval; any other event without one throws
            // IllegalArgumentException here instead of rendering a partial time.
            val interval = requireNotNull(item.displayInterval)
            "${interval.start.atZone(zoneId).format(timeFormatter)}–${
                interval.endExclusive.atZone(zoneId).format(timeFormatter)
            }"
        }
    }
    val marker = EVENT_MARKER_COLOR
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = stringResource(R.string.calendar_open_event),
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // With mergeDescendants the row is read as one node, so this description replaces
                // the child texts. It includes the full note even though the visible note is cut
                // to two lines.
                contentDescription = buildString {
                    append("Событие, ").append(block.title).append(", ").append(amount)
                    block.note?.let { note -> append(", ").append(note) }
                }
            }
            .testTag("calendar-event-${block.id}")
            .calendarAgendaSlot(slot),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(marker, MaterialTheme.shapes.extraSmall),
            )
            // Weight lets the text column take the leftover width, which keeps the chevron at the
            // trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(block.title, fontWeight = FontWeight.SemiBold)
                Text(amount, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                block.note?.let { note ->
                    Text(
                        note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The chevron is decorative. The row's click label and merged description already
            // describe the action.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

private val EVENT_MARKER_COLOR = Color(0xFFAF52DE)
