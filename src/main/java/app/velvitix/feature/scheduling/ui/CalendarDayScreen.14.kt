package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.feature.scheduling.domain.CalendarAgendaItemProjection
import app.velvitix.feature.scheduling.domain.CalendarDayProjection
import java.time.Instant
import java.util.UUID
import kotlin.math.max

private val CALENDAR_MARKER_ROW_HEIGHT = 10.dp

private val CALENDAR_MARKER_SPACING = 3.dp

private val CALENDAR_MARKER_SIZE = 5.dp

@Composable
private fun CalendarMarkers(
    projection: CalendarDayProjection,
    selected: Boolean,
    showsMarkers: Boolean
) {
    // The row keeps a fixed height even when markers are hidden, so day cells stay the same height
    // whether or not they show markers.
    Row(
        modifier = Modifier.height(CALENDAR_MARKER_ROW_HEIGHT),
        horizontalArrangement = Arrangement.spacedBy(CALENDAR_MARKER_SPACING),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showsMarkers) {
            projection.markers.visible.forEach { marker ->
                Box(
                    modifier = Modifier
                        .size(CALENDAR_MARKER_SIZE)
                        .background(
                            color = markerColor(marker),
                            shape = CircleShape
                        )
                )
            }
        }
        // The overflow count label appears only alongside visible markers and only when some
        // markers did not fit.
        if (showsMarkers && projection.markers.overflowCount > 0) {
            val label = stringResource(
                R.string.calendar_marker_overflow,
                projection.markers.overflowCount
            )
            val colors = MaterialTheme.colorScheme
            Text(
                text = label,
                modifier = Modifier
                    .background(
                        color = if (selected) {
                            // On a selected day the cell background is the primary colour, so the
                            // label uses a translucent onPrimary tint to stay readable.
                            colors.onPrimary.copy(alpha = 0.22f)
                        } else {
                            colors.surfaceContainerHighest
                        },
                        shape = CircleShape
                    )
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = if (selected) {
                    colors.onPrimary
                } else {
                    colors.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Adds the status cards, then the optional free-time section, then the agenda rows or an empty
 * placeholder, in this order.
 */
private fun LazyListScope.calendarAgenda(
    state: CalendarDayUiState.Ready,
    onRetrySharedSettings: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onEditDay: () -> Unit,
    onCreateAppointment: () -> Unit,
    onCreateAppointmentAt: (Instant) -> Unit,
    appointmentCallbacks: CalendarAppointmentCallbacks,
    onOpenEvent: (UUID) -> Unit
) {
    // The ledger card appears while refreshing, after a read failure, or when the ledger is
    // unavailable. Its retry reuses the shared-settings retry.
    if (state.isLedgerRefreshing || state.hasLedgerReadFailure || !state.isLedgerAvailable) {
        item(key = "calendar-ledger-status") {
            CalendarLedgerStatusCard(
                isLedgerAvailable = state.isLedgerAvailable,
                isLedgerRefreshing = state.isLedgerRefreshing,
                hasLedgerReadFailure = state.hasLedgerReadFailure,
                onRetry = onRetrySharedSettings
            )
        }
    }
    // This warning is independent of the ledger card, and both can appear together.
    if (state.hasSharedSettingsReadFailure) {
        item(key = "calendar-settings-warning") {
            CalendarSettingsWarning(
                available = state.isPackageSettingAvailable,
                onRetry = onRetrySharedSettings
            )
        }
    }
    val availability = state.projection.selectedDay.availability
    val items = state.projection.selectedDay.agenda
    // The free-time section, when present, takes slot 0 and shifts every agenda row down by one.
    val timelineEntryCount = availability?.let { 1 } ?: 0
    // The agenda always takes at least one slot, because an empty day still shows a placeholder
    // row. With a free-time section and 3 items this is 1 + 3 = 4 slots (indices 0..3); with
    // neither it is 0 + 1 = 1.
    val agendaEntryCount = timelineEntryCount + max(items.size, 1)
    if (availability != null) {
        item(key = "free-time") {
            CalendarFreeTimeSection(
                availability = availability,
                locale = state.locale,
                displayZoneId = state.displayZoneId,
                is24Hour = state.is24Hour,
                enabled = state.areCreateEnabled,
                canEditDay = state.isPackageSettingAvailable,
                onSelectStart = onCreateAppointmentAt,
                onEditWorkSchedule = onOpenWorkSchedule,
                onEditDay = onEditDay,
                slot = CalendarAgendaSlot.at(
                    index = 0,
                    itemCount = agendaEntryCount
                )
            )
        }
    }
    // The placeholder uses the same slot position the first agenda item would have used, so slot
    // shapes stay continuous with the free-time section.
    if (items.isEmpty()) {
        item(key = "agenda-empty") {
            CalendarEmptyAgenda(
                isPastFreeDay = state.projection.selectedDay.state == CalendarDayState.PastFree,
                timeZoneMismatch = !state.timeZoneMatches,
                enabled = state.areCreateEnabled,
                onCreateAppointment = onCreateAppointment,
                slot = CalendarAgendaSlot.at(
                    index = timelineEntryCount,
                    itemCount = agendaEntryCount
                )
            )
        }
    } else {
        // Keys come from stableKey, so rows keep their state when items are inserted or reordered.
        // Compose requires these keys to be unique within the list.
        items(
            count = items.size,
            key = { index -> items[index].stableKey() }
        ) { index ->
            val item = items[index]
            // The index is offset by the free-time slot so that the first and last slots match
            // what is actually rendered.
            val slot = CalendarAgendaSlot.at(
                index = timelineEntryCount + index,
                itemCount = agendaEntryCount
            )
            when (item) {
                is CalendarAgendaItemProjection.AppointmentItem -> CalendarAppointmentRow(
                    context = item.context,
                    locale = state.locale,
                    displayZoneId = state.displayZoneId,
                    is24Hour = state.is24Hour,
                    selectedDate = state.selectedDate,
                    displayToday = state.projection.displayToday,
                    now = state.now,
                    canAct = state.areAppointmentActionsEnabled,
                    canOpenClient = state.areClientPackagesEnabled ||
                        item.context.plannedPackage != null ||
                        item.context.packageUsage != null,
                    canOpenService = state.areRegularAppointmentsEnabled,
                    callbacks = appointmentCallbacks,
                    slot = slot
                )
                is CalendarAgendaItemProjection.EventItem -> CalendarEventRow(
                    item = item,
                    locale = state.locale,
                    displayZoneId = state.displayZoneId,
                    is24Hour = state.is24Hour,
                    onOpen = remember(onOpenEvent, item) {
                        { onOpenEvent(item.id) }
                    },
                    slot = slot
                )
            }
        }
    }
}
