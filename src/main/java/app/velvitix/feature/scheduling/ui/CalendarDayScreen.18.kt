package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.NotAttendedOutcome
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.scheduling.domain.CalendarAppointmentActionProjector
import app.velvitix.feature.scheduling.domain.CalendarAppointmentAgendaContext
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

@Composable
private fun CalendarAppointmentRow(
    context: CalendarAppointmentAgendaContext,
    locale: Locale,
    zoneId: ZoneId,
    is24Hour: Boolean,
    selectedDate: ScheduleDate,
    displayToday: ScheduleDate,
    now: Instant,
    actionsEnabled: Boolean,
    allowsPackageBilling: Boolean,
    areRegularAppointmentsEnabled: Boolean,
    callbacks: CalendarAppointmentCallbacks,
    slot: CalendarAgendaSlot,
) {
    val appointment = context.appointment
    val timeFormatter = remember(locale, is24Hour) {
        // Rebuilt only when the locale or the 12/24-hour setting changes, not on every
        // recomposition.
        systemTimeOfDayFormat(
            locale = locale,
            is24Hour = is24Hour,
        ).formatter()
    }
    // Rebuilt only when the locale changes.
    val moneyFormatter = remember(locale) { RubleAmountFormatter(locale) }
    // now is a key, so the projection is recomputed every time the clock value passed in changes,
    // not only when the appointment does.
    val actionProjection = remember(context, now, areRegularAppointmentsEnabled) {
        CalendarAppointmentActionProjector.project(context, now, areRegularAppointmentsEnabled)
    }
    // Saved across configuration changes. Keyed by id, so a row that starts showing a different
    // appointment opens with the menu closed.
    var overflowExpanded by rememberSaveable(appointment.id) { mutableStateOf(false) }
    // Start is inclusive and end is exclusive, so at exactly endsAt a row counts as ended and
    // never as in progress. Both flags apply only to CONFIRMED appointments.
    val isEnded = appointment.status == AppointmentStatus.CONFIRMED && appointment.endsAt <= now
    val isInProgress = appointment.status == AppointmentStatus.CONFIRMED &&
        appointment.startsAt <= now && now < appointment.endsAt
    // Ended rows get no status line. The elapsed-time sentence at the top of the card shows that
    // state instead.
    val statusText = when {
        isEnded -> null
        isInProgress -> stringResource(R.string.calendar_status_current)
        else -> stringResource(appointment.status.labelResource())
    }
    // Order matters here. The ended and in-progress checks must come before the CONFIRMED branch,
    // because both flags imply CONFIRMED and would otherwise get the plain confirmed colour.
    val statusColor = when {
        isEnded -> MaterialTheme.colorScheme.error
        isInProgress -> MaterialTheme.colorScheme.primary
        appointment.status == AppointmentStatus.REQUESTED -> MaterialTheme.velvitixStatusColors.warning.accent
        appointment.status == AppointmentStatus.CONFIRMED -> MaterialTheme.colorScheme.onSurfaceVariant
        appointment.status == AppointmentStatus.COMPLETED -> MaterialTheme.velvitixStatusColors.success.accent
        else -> MaterialTheme.velvitixStatusColors.neutral.accent
    }
    val writtenOffTitle = context.writtenOffPackage?.title
    // A written-off package takes precedence over a planned one. The colour and the filled icon
    // below follow the same test, so label, tint and icon always agree.
    val ticketAmountLabel = writtenOffTitle ?: context.plannedPackage?.title
    val ticketLabelColor = if (writtenOffTitle != null) {
        MaterialTheme.velvitixStatusColors.success.accent
    } else {
        MaterialTheme.colorScheme.primary
    }
    val ticketIconResId = if (writtenOffTitle != null) {
        R.drawable.ic_ticket_filled
    } else {
        R.drawable.ic_ticket
    }
    // The countdown sentence shows only when the selected day is today, the start is still ahead
    // and the status is REQUESTED or CONFIRMED. Other days and past starts get no sentence.
    val remainingSentenceText = when {
        isEnded -> stringResource(
            R.string.calendar_status_ended_relative,
            calendarElapsedText(since = appointment.endsAt, now = now),
        )
        isInProgress -> stringResource(R.string.calendar_status_current)
        selectedDate == displayToday &&
            appointment.startsAt > now &&
            (
                appointment.status == AppointmentStatus.REQUESTED ||
                    appointment.status == AppointmentStatus.CONFIRMED
                ) -> calendarRemainingSentence(until = appointment.startsAt, now = now)
        else -> null
    }
    val hasActions = actionProjection.promotedAction != null || actionProjection.showsMenu
    val actionSafetyId = appointment.id
    var actionSafetyWidthPx by remember(actionSafetyId) { mutableIntStateOf(0) }
    // Room kept free next to the row content for the action controls.
    val actionSafetyWidth = if (hasActions) {
        with(LocalDensity.current) { actionSafetyWidthPx.toDp() } + VelvitixSpacing.medium
    } else {
        0.dp
    }
    // Close the menu once it can no longer be used.
    LaunchedEffect(actionsEnabled, actionProjection.showsMenu) {
        if (!actionsEnabled || !actionProjection.showsMenu) {
            overflowExpanded = false
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .calendarAgendaSlot(slot),
        shape = slot.shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        val chargeText = when (appointment.notAttendedOutcome) {
            NotAttendedOutcome.PACKAGE_CHARGED -> stringResource(R.string.appointment_not_attended_charge_package)
            // A money charge of zero or less yields no charge line rather than a zero amount.
            NotAttendedOutcome.MONEY_CHARGED -> appointment.priceSnapshot.amountMinorUnits.takeIf { it > 0 }?.let { amount ->
                stringResource(R.string.appointment_not_attended_charge_money, moneyFormatter.format(amount))
            }
            NotAttendedOutcome.NO_CHARGE,
            null,
            -> null
        }
        val durationText = stringResource(R.string.calendar_duration_minutes, appointment.durationMinutes)
        val price = appointment.priceSnapshot.amountMinorUnits
        // Free appointments (price 0 or less) show duration only. With a price the two parts are
        // joined by " · ", for example the duration text, then " · ", then the formatted price.
        val priceText = if (price > 0) {
            stringResource(R.string.legacy_rub_32523004, moneyFormatter.format(price))
        } else {
            null
        }
        val durationAndPriceText = if (priceText != null) "$durationText · $priceText" else durationText

        Column(
            modifier = Modifier
                .semantics(mergeDescendants = true) {}
                .padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            if (remainingSentenceText != null) {
                Text(
                    text = remainingSentenceText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            Text(
                text = stringResource(
                    R.string.calendar_scheduled_time_range,
                    timeFormatter.format(appointment.startsAt.atZone(zoneId).toLocalTime()),
                    timeFormatter.format(appointment.endsAt.atZone(zoneId).toLocalTime()),
                ),
                style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
                color = MaterialTheme.colorScheme.primary,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(weight = 1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                ) {
                    Text(
                        text = appointment.clientDisplayName,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = stringResource(
                            R.string.appointment_service_duration_price,
                            appointment.serviceTitleSnapshot,
                            durationAndPriceText,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    chargeText?.let { charge ->
                        Text(
                            text = charge,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }

                    if (statusText != null) {
                        Text(
                            text = statusText,
                            style = MaterialTheme.typography.bodySmall,
                            color = statusColor,
                        )
                    }

                    if (ticketAmountLabel != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                painter = painterResource(ticketIconResId),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = ticketLabelColor,
                            )
                            Text(
                                text = ticketAmountLabel,
                                style = MaterialTheme.typography.bodySmall,
                                color = ticketLabelColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                if (hasActions) {
                    // Present only when the projection offers a promoted action or a menu. Without
                    // actions the text column may take the full row width.
                    Spacer(
                        modifier = Modifier
                            .width(actionSafetyWidth)
                            .onSizeChanged { size -> actionSafetyWidthPx = size.width },
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                appointment.privateNotePreview?.let { notePreview ->
                    val noteDescription = stringResource(
                        R.string.calendar_private_note_accessibility,
                        notePreview,
                    )
                    Text(
                        text = notePreview,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.semantics {
                            contentDescription = noteDescription
                        },
                    )
                }

                appointment.clientNameRequest?.let { nameRequest ->
                    ClientNameRequestStatusBadge(
                        status = nameRequest.status,
                        modifier = Modifier.align(Alignment.Start),
                    )
                }

                // A planned package replaces the promoted action entirely. The package buttons
                // show even when the projection has a promoted action.
                if (context.plannedPackage != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = { callbacks.declinePackageProposal(appointment.id) },
                            enabled = actionsEnabled,
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = VelvitixSpacing.small),
                        ) {
                            Text(
                                text = stringResource(R.string.client_package_proposal_not_available),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                            )
                        }
                        TextButton(
                            onClick = { callbacks.renewPackage(appointment.id) },
                            enabled = actionsEnabled,
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = VelvitixSpacing.small),
                        ) {
                            Text(
                                text = stringResource(R.string.public_booking_renew_existing_package),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                            )
                        }
                        TextButton(
                            onClick = { callbacks.subscribePackage(appointment.id) },
                            enabled = actionsEnabled,
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = VelvitixSpacing.small),
                        ) {
                            Text(
                                text = stringResource(R.string.public_booking_add_second_package),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                            )
                        }
                    }
                } else if (actionProjection.promotedAction != null) {
                    // Tagged per appointment id so tests can target one row's promoted action when
                    // several rows are on screen.
                    AppointmentActionButton(
                        label = actionProjection.promotedAction.labelText(),
                        role = actionProjection.promotedAction.role,
                        enabled = actionsEnabled,
                        onClick = actionProjection.promotedAction.handler(callbacks),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("calendar.promotedAction.${appointment.id}"),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Unlike the action buttons, the open-appointment and open-client buttons
                    // ignore actionsEnabled and stay usable while actions are disabled.
                    TextButton(
                        onClick = { callbacks.openAppointment(appointment.id) },
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = VelvitixSpacing.small),
                    ) {
                        Text(
                            text = stringResource(R.string.common_open),
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                        )
                    }
                    Spacer(modifier = Modifier.width(VelvitixSpacing.xSmall))
                    TextButton(
                        onClick = { callbacks.openClient(appointment.clientId) },
                        modifier = Modifier.testTag("calendar.openClient"),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = VelvitixSpacing.small),
                    ) {
                        Text(
                            text = stringResource(R.string.client_card_open_button),
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                        )
                    }
                    // Pushes the overflow menu button to the trailing edge of the row.
                    Spacer(modifier = Modifier.weight(1f))

                    if (actionProjection.showsMenu) {
                        Box {
                            IconButton(
                                onClick = { overflowExpanded = true },
                                enabled = actionsEnabled,
                                modifier = Modifier.testTag("calendar.overflowMenu"),
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_more_horizontal),
                                    contentDescription = stringResource(R.string.appointments_item_actions),
                                )
                            }
                            DropdownMenu(
                                expanded = overflowExpanded,
                                onDismissRequest = { overflowExpanded = false },
                            ) {
                                // Each item closes the menu before running its handler. Items are
                                // also disabled with actionsEnabled, in case the menu is open when
                                // actions turn off.
                                actionProjection.overflowActions.forEach { action ->
                                    DropdownMenuItem(
                                        text = { Text(action.labelText()) },
                                        enabled = actionsEnabled,
                                        onClick = {
                                            overflowExpanded = false
                                            action.handler(callbacks)()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
