/*
 * Models the reschedule screen as one of four states; every state except Inactive carries the id
 * of the appointment being rescheduled.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

sealed interface AppointmentRescheduleUiState {
    data object Inactive : AppointmentRescheduleUiState

    data class Loading(
        val appointmentId: UUID,
    ) : AppointmentRescheduleUiState

    data class LoadFailed(
        val appointmentId: UUID,
        val failure: AppointmentRescheduleLoadFailure,
    ) : AppointmentRescheduleUiState

    /**
     * Starts idle by default: not saving, no overlay and no saved appointment id.
     */
    data class Ready(
        val appointmentId: UUID,
        val clientId: UUID,
        val isSaving: Boolean = false,
        val overlay: AppointmentRescheduleOverlay = AppointmentRescheduleOverlay.None,
        val savedAppointmentId: UUID? = null,
    ) : AppointmentRescheduleUiState
}
