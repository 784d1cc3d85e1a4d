/*
 * Publishes the appointment detail read state as a stream, and activate, retry and deactivate are
 * its only commands.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface AppointmentDetailReadPresenter {
    val appointmentDetailReadState: StateFlow<AppointmentDetailReadUiState>

    fun activateAppointmentDetail(appointmentId: UUID)
    fun retryAppointmentDetail()
    fun deactivateAppointmentDetail(appointmentId: UUID)
}
