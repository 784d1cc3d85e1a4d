/*
 * Models the appointment detail read side as a closed set of states, each exposing through
 * contentOrNull the projection that can still be shown, so the screen can render content without
 * matching every case.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import java.util.UUID

sealed interface AppointmentDetailReadUiState {
    val contentOrNull: AppointmentDetailProjection?

    val actionsEnabled: Boolean
        get() = this is Ready

    data object Inactive : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection? = null
    }

    data class Loading(
        val appointmentId: UUID,
    ) : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection? = null
    }

    data class Ready(
        val content: AppointmentDetailProjection,
    ) : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection = content
    }

    /**
     * Keeps the earlier projection visible while a reload runs.
     */
    data class Refreshing(
        val previous: AppointmentDetailProjection,
    ) : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection = previous
    }

    data class NotFound(
        val appointmentId: UUID,
    ) : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection? = null
    }

    /**
     * previous holds content to show under the error and may be null, leaving nothing to display.
     */
    data class Failed(
        val appointmentId: UUID,
        val failure: AppointmentDetailReadFailure,
        val previous: AppointmentDetailProjection?,
    ) : AppointmentDetailReadUiState {
        override val contentOrNull: AppointmentDetailProjection? = previous
    }
}
