/*
 * Implements AppointmentDetailSavedState as a no-op: restore returns null for any id, and save and
 * clear do nothing.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

internal object EmptyAppointmentDetailSavedState : AppointmentDetailSavedState {
    override fun restore(appointmentId: UUID): AppointmentDetailSavedSnapshot? = null
    override fun save(snapshot: AppointmentDetailSavedSnapshot) = Unit
    override fun clear() = Unit
}
