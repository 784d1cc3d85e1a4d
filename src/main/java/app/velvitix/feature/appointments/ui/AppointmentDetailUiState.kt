/*
 * Describes the appointment detail screen as inactive, as loading or failed for an appointment id,
 * or as ready with content plus the current operation, overlay and pending navigation, from which
 * it derives whether actions and dismissal are allowed.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import java.util.UUID

sealed interface AppointmentDetailUiState {

    data object Inactive : AppointmentDetailUiState

    data class Loading(val appointmentId: UUID) : AppointmentDetailUiState

    data class LoadFailed(
        val appointmentId: UUID,
        val failure: AppointmentDetailReadFailure
    ) : AppointmentDetailUiState

    data class Ready(
        val content: AppointmentDetailProjection,
        val isReadFresh: Boolean,
        val operation: AppointmentDetailOperation = AppointmentDetailOperation.IDLE,
        val overlay: AppointmentDetailOverlay = AppointmentDetailOverlay.None,
        val navigationEffect: AppointmentDetailNavigationEffect? = null
    ) : AppointmentDetailUiState {
        val appointmentId: UUID get() = content.appointment.id
        /**
         * True only with a fresh read, an IDLE operation, no overlay and no pending navigation.
         */
        val actionsEnabled: Boolean get() = isReadFresh &&
            operation == AppointmentDetailOperation.IDLE &&
            overlay == AppointmentDetailOverlay.None &&
            navigationEffect == null

        val dismissAllowed: Boolean get() = operation !in NON_DISMISSIBLE_OPERATIONS
    }

}
