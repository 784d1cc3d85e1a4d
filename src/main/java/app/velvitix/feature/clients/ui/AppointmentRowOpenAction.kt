/*
 * Click action for an appointment row: calling it passes the wrapped item's appointment id to
 * onOpenAppointment.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import java.util.UUID

internal class AppointmentRowOpenAction(
    private val onOpenAppointment: (UUID) -> Unit,
    private val item: ClientAppointmentHistoryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenAppointment(item.appointment.id)
    }
}
