/*
 * Contract for saving and restoring snapshots; restore's nullable result covers an appointment
 * without one.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

interface AppointmentDetailSavedState {
    fun save(snapshot: AppointmentDetailSavedSnapshot)

    fun restore(appointmentId: UUID): AppointmentDetailSavedSnapshot?

    fun clear()
}
