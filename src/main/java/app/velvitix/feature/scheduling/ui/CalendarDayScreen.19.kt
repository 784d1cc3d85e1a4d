package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.appointment.AppointmentRowTimeColumn
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.feature.scheduling.domain.CalendarAppointmentActionProjection
import app.velvitix.feature.scheduling.domain.CalendarAppointmentAgendaContext
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One appointment in the day agenda: an optional marker line above a clickable summary row, with
 * the action bar laid over the row's top-end corner when showActions is true.
 */
@Composable
private fun CalendarAppointmentRow(
    markerText: String?,
    isMarkerHighlighted: Boolean,
    appointment: Appointment,
    context: CalendarAppointmentAgendaContext,
    callbacks: CalendarAppointmentCallbacks,
    projection: CalendarAppointmentActionProjection,
    showActions: Boolean,
    isPrimaryActionEnabled: Boolean,
    isSecondaryActionEnabled: Boolean,
    timeFormatter: DateTimeFormatter,
    zoneId: ZoneId,
    contentEndPadding: Dp,
    detailText: String,
    secondaryDetailText: String,
    detailColor: Color,
    secondaryDetailColor: Color,
    detailCount: Int,
    amountFormatter: RubleAmountFormatter,
) {
    // Held by remember, so the expanded state lasts only while this row stays in composition and
    // starts collapsed when it comes back.
    var isExpanded by remember { mutableStateOf(false) }
    var selectedIndex by remember { mutableIntStateOf(0) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        markerText?.let {
            // The marker is hidden from accessibility; its text is read as part of the row below.
            CalendarAppointmentMarker(
                it,
                isMarkerHighlighted,
                Modifier
                    .padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.medium,
                        end = VelvitixSpacing.large,
                    )
                    .clearAndSetSemantics {},
            )
        }
        // The Box lets the action bar overlap the row instead of taking width from it.
        Box {
            // Clickable and semantics come before padding, so the padded area is part of the touch
            // target. The top padding drops to zero when a marker is shown, because the marker
            // already carries the medium top gap. Cancelled appointments are dimmed to 0.68 alpha
            // but stay clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClickLabel = stringResource(R.string.calendar_open_appointment),
                        role = Role.Button,
                        onClick = { callbacks.onOpen(appointment.id) },
                    )
                    .semantics(mergeDescendants = true) {
                        // The marker's own node is cleared, so this is the only way its text
                        // reaches accessibility services. With no marker, nothing is added here.
                        if (markerText != null) {
                            text = AnnotatedString(markerText)
                        }
                    }
                    .testTag("calendar-appointment-${appointment.id}")
                    .padding(
                        start = VelvitixSpacing.large,
                        top = if (markerText == null) VelvitixSpacing.medium else 0.dp,
                        end = VelvitixSpacing.large,
                        bottom = VelvitixSpacing.medium,
                    )
                    .alpha(if (appointment.status == AppointmentStatus.CANCELLED) 0.68f else 1f),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both ends are converted with zoneId, so the shown times depend on the zone the
                // caller passes in.
                AppointmentRowTimeColumn(
                    timeFormatter.format(appointment.startsAt.atZone(zoneId)),
                    timeFormatter.format(appointment.endsAt.atZone(zoneId)),
                    AppointmentDurationText.title(appointment.durationMinutes),
                )
                // The weight lets this column take the width left after the time column.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The end padding on these texts reserves room for the action bar overlaid at
                    // the top end. A missing client falls back to a generic label.
                    Text(
                        text = context.client?.name ?: stringResource(R.string.calendar_unknown_client),
                        modifier = Modifier.padding(end = contentEndPadding),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When there is no service name, the line is omitted rather than left blank.
                    appointment.serviceName?.let { serviceName ->
                        Text(
                            text = serviceName,
                            modifier = Modifier.padding(end = contentEndPadding),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = contentEndPadding),
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        AppointmentRowFlowContent(
                            appointment,
                            detailText,
                            secondaryDetailText,
                            isMarkerHighlighted,
                            context,
                            detailColor,
                            secondaryDetailColor,
                            detailCount,
                            amountFormatter,
                        )
                    }
                }
            }
            // Declared after the Row, so it draws above it and receives touches in its own area
            // first.
            if (showActions) {
                CalendarAppointmentActionBar(
                    context,
                    projection,
                    isPrimaryActionEnabled,
                    isSecondaryActionEnabled,
                    isExpanded,
                    { isExpanded = it },
                    callbacks,
                    { selectedIndex = it },
                    Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }
}
