package app.velvitix.feature.today.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentSeriesBadge
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.presentation.appointment.AppointmentRowTimeColumn
import app.velvitix.feature.today.domain.TodayAppointmentActionProjection
import app.velvitix.feature.today.domain.TodayPromotedAppointmentAction

import java.time.Instant
import java.util.UUID

private val TODAY_ROW_CORNER = 16.dp
private val TODAY_ROW_MIN_HEIGHT = 64.dp
private val TODAY_ROW_ICON_SIZE = 24.dp

/** Rounds only the outer corners of a group, so stacked rows read as one card. */
internal fun groupedRowShape(isFirst: Boolean, isLast: Boolean): Shape = RoundedCornerShape(
    topStart = if (isFirst) TODAY_ROW_CORNER else 0.dp,
    topEnd = if (isFirst) TODAY_ROW_CORNER else 0.dp,
    bottomStart = if (isLast) TODAY_ROW_CORNER else 0.dp,
    bottomEnd = if (isLast) TODAY_ROW_CORNER else 0.dp,
)

internal fun pastOpenSeparatorTag(appointmentId: UUID): String = "today-past-open-separator-$appointmentId"

internal fun todayAppointmentRowTag(appointmentId: UUID): String = "today-appointment-$appointmentId"

/**
 * One appointment on Today or in the past-open list: time column, client, status line and the
 * actions the projection allows. The promoted COMPLETE action is drawn inline only when
 * [hasInlineComplete]; otherwise it sits in the menu.
 */
@Composable
internal fun TodayAppointmentRow(
    appointment: Appointment,
    clientName: String?,
    formatter: TodayFormatter,
    now: Instant,
    onClick: () -> Unit,
    groupedShape: Shape,
    contextLabel: TodayAppointmentPackageBadge?,
    isPaid: Boolean,
    emphasis: TodayAppointmentMarker?,
    projection: TodayAppointmentActionProjection,
    modifier: Modifier = Modifier,
    hasInlineComplete: Boolean = false,
    actionsEnabled: Boolean = true,
    onComplete: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onEdit: () -> Unit = {},
    onReschedule: () -> Unit = {},
    onCancel: () -> Unit = {},
    onEndSeries: () -> Unit = {},
    onAddPayment: () -> Unit = {},
) {
    val openLabel = stringResource(R.string.today_open_appointment)
    Surface(
        modifier = modifier.fillMaxWidth().testTag(todayAppointmentRowTag(appointment.id)),
        shape = groupedShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .clickable(onClickLabel = openLabel, onClick = onClick)
                .heightIn(min = TODAY_ROW_MIN_HEIGHT)
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            AppointmentRowTimeColumn(
                startTime = formatter.time(appointment.startsAt),
                endTime = formatter.time(appointment.endsAt),
                duration = formatter.duration(appointment.durationMinutes),
                featured = emphasis == TodayAppointmentMarker.NEXT,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = clientName ?: stringResource(R.string.today_unknown_client),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                appointment.serviceName?.let { service ->
                    Text(
                        text = service,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                TodayAppointmentStatusLine(appointment, now, emphasis)
                Text(
                    text = appointment.priceMinor?.let(formatter::money) ?: stringResource(R.string.today_no_price),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isPaid) MaterialTheme.velvitixStatusColors.success.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                contextLabel?.let { badge ->
                    Text(
                        text = badge.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (appointment.seriesId != null) AppointmentSeriesBadge()
            }
            if (hasInlineComplete && projection.promotedAction == TodayPromotedAppointmentAction.COMPLETE) {
                TodayRowIconAction(
                    iconRes = R.drawable.ic_check_circle,
                    description = stringResource(R.string.today_action_complete_description),
                    enabled = actionsEnabled,
                    testTag = "today-complete-${appointment.id}",
                    onClick = onComplete,
                )
            }
            if (projection.promotedAction == TodayPromotedAppointmentAction.ADD_PAYMENT) {
                TodayRowIconAction(
                    iconRes = R.drawable.ic_payment_circle,
                    description = stringResource(R.string.today_add_payment_description),
                    enabled = actionsEnabled,
                    testTag = "today-add-payment-${appointment.id}",
                    onClick = onAddPayment,
                )
            }
            if (projection.showsMenu) {
                TodayAppointmentMenu(
                    appointment = appointment,
                    projection = projection,
                    hasInlineComplete = hasInlineComplete,
                    enabled = actionsEnabled,
                    onComplete = onComplete,
                    onConfirm = onConfirm,
                    onEdit = onEdit,
                    onReschedule = onReschedule,
                    onCancel = onCancel,
                    onEndSeries = onEndSeries,
                    onAddPayment = onAddPayment,
                )
            }
        }
    }
}

@Composable
private fun TodayAppointmentStatusLine(
    appointment: Appointment,
    now: Instant,
    emphasis: TodayAppointmentMarker?,
) {
    // A running or ended open appointment says so; otherwise the status itself is shown.
    val text = when {
        emphasis == TodayAppointmentMarker.CURRENT -> stringResource(R.string.today_marker_current)
        !appointment.status.isClosed && appointment.endsAt <= now -> stringResource(R.string.today_marker_ended)
        else -> stringResource(
            when (appointment.status) {
                AppointmentStatus.REQUESTED -> R.string.today_status_requested
                AppointmentStatus.CONFIRMED -> R.string.today_status_confirmed
                AppointmentStatus.COMPLETED -> R.string.today_status_completed
                AppointmentStatus.CANCELLED -> R.string.today_status_cancelled
            },
        )
    }
    val color = when {
        emphasis == TodayAppointmentMarker.CURRENT -> MaterialTheme.velvitixStatusColors.info.accent
        emphasis == TodayAppointmentMarker.NEEDS_ACTION ||
            appointment.status == AppointmentStatus.REQUESTED -> MaterialTheme.velvitixStatusColors.warning.accent
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(text = text, style = MaterialTheme.typography.labelMedium, color = color)
}

@Composable
private fun TodayRowIconAction(
    iconRes: Int,
    description: String,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag(testTag)) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = description,
            modifier = Modifier.size(TODAY_ROW_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun TodayAppointmentMenu(
    appointment: Appointment,
    projection: TodayAppointmentActionProjection,
    hasInlineComplete: Boolean,
    enabled: Boolean,
    onComplete: () -> Unit,
    onConfirm: () -> Unit,
    onEdit: () -> Unit,
    onReschedule: () -> Unit,
    onCancel: () -> Unit,
    onEndSeries: () -> Unit,
    onAddPayment: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val actions = buildList {
        if (projection.canConfirm) add(VelvitixMenuAction(stringResource(R.string.today_action_confirm), R.drawable.ic_check, onClick = onConfirm))
        if (!hasInlineComplete && projection.promotedAction == TodayPromotedAppointmentAction.COMPLETE) {
            add(VelvitixMenuAction(stringResource(R.string.today_action_complete_description), R.drawable.ic_check_circle, onClick = onComplete))
        }
        // A request is edited as a whole; a confirmed appointment is moved.
        if (projection.canEdit) {
            if (projection.usesEditCopy) {
                add(VelvitixMenuAction(stringResource(R.string.today_action_edit), R.drawable.ic_edit, onClick = onEdit))
            } else {
                add(VelvitixMenuAction(stringResource(R.string.today_action_reschedule), R.drawable.ic_calendar_badge_clock, onClick = onReschedule))
            }
        }
        if (projection.canAddPayment && projection.promotedAction != TodayPromotedAppointmentAction.ADD_PAYMENT) {
            add(VelvitixMenuAction(stringResource(R.string.today_action_add_payment), R.drawable.ic_payment, onClick = onAddPayment))
        }
        if (projection.canEndSeries) {
            add(VelvitixMenuAction(stringResource(R.string.appointment_series_end_action), R.drawable.ic_arrow_triangle_branch, onClick = onEndSeries))
        }
        if (projection.canCancel) {
            val cancelTitle = if (appointment.status == AppointmentStatus.REQUESTED) R.string.today_action_reject else R.string.today_action_cancel
            add(VelvitixMenuAction(stringResource(cancelTitle), R.drawable.ic_close_circle, destructive = true, onClick = onCancel))
        }
    }.map { action -> action.copy(onClick = { expanded = false; action.onClick() }) }
    if (actions.isEmpty()) return
    VelvitixMenuAnchor(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        actions = actions,
    ) {
        TodayRowIconAction(
            iconRes = R.drawable.ic_more_horizontal,
            description = stringResource(R.string.today_actions_menu),
            enabled = enabled,
            testTag = "today-menu-${appointment.id}",
            onClick = { expanded = true },
        )
    }
}

/** A failed read that still shows its last value: one line and a retry. */
@Composable
internal fun TodayStaleRow(
    retryDescription: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = VelvitixSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.today_stale_data_message),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.velvitixStatusColors.warning.accent,
        )
        TextButton(
            onClick = onRetry,
            modifier = Modifier.testTag("today-stale-retry").semantics { contentDescription = retryDescription },
            content = retryActionLabel,
        )
    }
}
