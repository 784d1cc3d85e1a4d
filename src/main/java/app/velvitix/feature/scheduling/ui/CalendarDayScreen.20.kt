package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentSeriesBadge
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.feature.scheduling.domain.CalendarAppointmentAgendaContext

// Badges shown in the flow row of an appointment in the day agenda.
@Composable
private fun FlowRowScope.CalendarAppointmentFlowRowContent(
    appointment: Appointment,
    statusLabel: String?,
    detailLabel: String?,
    warnMissingPrice: Boolean,
    context: CalendarAppointmentAgendaContext,
    statusColor: Color,
    detailColor: Color,
    detailIconRes: Int,
    formatter: RubleAmountFormatter,
) {
    if (appointment.seriesId != null) {
        AppointmentSeriesBadge()
    }
    // Confirmed appointments get no status badge; other statuses need a non-null label to show
    // one.
    if (appointment.status != AppointmentStatus.CONFIRMED && statusLabel != null) {
        CalendarAppointmentMetaBadge(title = statusLabel, color = statusColor)
    }
    if (detailLabel != null) {
        CalendarAppointmentMetaBadge(
            title = detailLabel,
            color = detailColor,
            iconRes = detailIconRes,
        )
    }
    // The paid state comes from the agenda context, not the appointment.
    appointment.priceMinor?.let { priceMinor ->
        CalendarAppointmentPriceBadge(
            priceMinor = priceMinor,
            isFullyPaid = context.isFullyPaid,
            formatter = formatter,
        )
    }
    // The missing-price warning never appears alongside the price badge, since it requires a null
    // price, and it is also dropped whenever a detail badge is present.
    if (warnMissingPrice && appointment.priceMinor == null && detailLabel == null) {
        CalendarAppointmentMetaBadge(
            title = stringResource(R.string.calendar_missing_price),
            color = MaterialTheme.velvitixStatusColors.warning.accent,
            iconRes = R.drawable.ic_payment_circle,
        )
    }
    appointment.note?.let { noteText ->
        CalendarAppointmentMetaBadge(
            title = noteText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            iconRes = R.drawable.ic_note,
        )
    }
    // A null client shows no archived badge.
    if (context.client?.archivedAt != null) {
        CalendarAppointmentMetaBadge(
            title = stringResource(R.string.calendar_client_archived),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            iconRes = R.drawable.ic_archive,
        )
    }
}

/**
 * Icon and title row; the warning state switches both the icon and the colour to the error colour.
 */
@Composable
private fun CalendarAppointmentMarker(
    title: String,
    isWarning: Boolean,
    modifier: Modifier = Modifier,
) {
    val color = if (isWarning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so the title text alone carries the meaning.
        Icon(
            painter = painterResource(if (isWarning) R.drawable.ic_alert_circle else R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Text(
            text = title,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CalendarAppointmentMetaBadge(
    title: String,
    color: Color,
    iconRes: Int? = null,
    description: String? = null,
) {
    // The pill fill is the badge colour at 11% alpha, while the content keeps the full colour.
    Surface(
        modifier = if (description == null) {
            Modifier
        } else {
            // clearAndSetSemantics replaces the badge's child semantics, so accessibility services
            // announce only the description and not the title text.
            Modifier.clearAndSetSemantics {
                contentDescription = description
            }
        },
        shape = CircleShape,
        color = color.copy(alpha = 0.11f),
    ) {
        CalendarAppointmentMetaBadgeContent(iconRes = iconRes, title = title, color = color)
    }
}
