/*
 * Defines the reschedule flow as a contract. Callers activate it for one appointment, observe
 * appointmentRescheduleState, and answer each overlay through the matching confirm, dismiss, scope
 * or series method.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface AppointmentReschedulePresenter {
    val appointmentRescheduleState: StateFlow<AppointmentRescheduleUiState>

    fun activateAppointmentReschedule(
        appointmentId: UUID,
        allowsSeriesCreation: Boolean = true,
    )

    fun retryAppointmentReschedule()

    fun closeAppointmentReschedule()

    /**
     * Takes the appointmentId and returns a Boolean, so the outcome is reported per appointment.
     */
    fun consumeAppointmentRescheduleSaved(
        appointmentId: UUID,
    ): Boolean

    fun confirmAppointmentRescheduleOverlap()

    fun dismissAppointmentRescheduleOverlay()

    fun chooseAppointmentRescheduleSingleScope()

    fun chooseAppointmentRescheduleFollowingScope()

    fun moveAllAppointmentRescheduleSeriesDates()

    fun skipConflictingAppointmentRescheduleSeriesDates()
}
