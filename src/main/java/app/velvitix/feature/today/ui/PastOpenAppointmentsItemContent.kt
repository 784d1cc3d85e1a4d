/*
 * Renders one row of a lazy list of appointments flagged as needing action. It builds an action
 * projection from the ready content and draws a TodayAppointmentRow with a grouped shape and
 * inline completion. Clicks and completion report the appointment id to the callbacks. Every row
 * except the group's last one gets an inset divider below it.
 */
package app.velvitix.feature.today.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.Appointment
import app.velvitix.feature.today.domain.PastOpenAppointmentDay
import app.velvitix.feature.today.domain.TodayAppointmentActionProjector

import java.time.Instant
import java.util.UUID

/**
 * Holds the list, the source state and the callbacks, so a lazy list can call Content once per
 * index.
 */
internal class PastOpenAppointmentsItemContent(
    private val items: List<Appointment>,
    private val state: TodaySourceUiState<TodayAppointmentContent>,
    private val now: Instant,
    private val group: PastOpenAppointmentDay,
    private val formatter: TodayFormatter,
    private val onOpenAppointment: (UUID) -> Unit,
    private val onCompleteAppointment: (UUID) -> Unit,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        val appointment = items[index]
        // The cast requires state to be Ready, and after it the following lines read state.value
        // directly. hasClient is true only when clientsById has a key for the appointment's
        // clientId.
        val projection =
            TodayAppointmentActionProjector.project(
                appointment = appointment,
                hasClient = (state as TodaySourceUiState.Ready<TodayAppointmentContent>).value.clientsById.containsKey(appointment.clientId),
                canAddPayment = state.value.canAddAppointmentLinkedPayment(appointment),
                now = now,
            )
        val isFirst = index == 0
        // With three appointments, index 0 is first, index 2 is last and index 1 is neither. Rows
        // 0 and 1 get a divider below them.
        val isLast = index == group.appointments.lastIndex
        Column {
            TodayAppointmentRow(
                appointment = appointment,
                clientName = state.value.clientName(appointment),
                formatter = formatter,
                now = now,
                onClick = { onOpenAppointment(appointment.id) },
                groupedShape = groupedRowShape(isFirst = isFirst, isLast = isLast),
                contextLabel = state.value.packageBadge(appointment),
                isPaid = state.value.isFullyPaid(appointment),
                emphasis = TodayAppointmentMarker.NEEDS_ACTION,
                projection = projection,
                hasInlineComplete = true,
                onComplete = { onCompleteAppointment(appointment.id) },
            )
            if (!isLast) {
                // The Surface fills the divider's start inset with the surface colour. The test
                // tag includes the appointment id, so each separator can be found on its own.
                Surface(
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    HorizontalDivider(
                        modifier =
                            Modifier
                                .padding(start = VelvitixSpacing.large)
                                .testTag(pastOpenSeparatorTag(appointment.id)),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                }
            }
        }
    }
}
