/*
 * Closed set of appointment-detail states: Inactive carries nothing, Loading, Failed and NotFound
 * carry only the appointment id, and Ready, Refreshing and ContentFailed carry a loaded
 * projection.
 */
package app.velvitix.app.environment

import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.appointments.ui.AppointmentDetailReadFailure
import java.util.UUID

internal sealed interface AppointmentDetailStateUpdate {
    data object Inactive : AppointmentDetailStateUpdate
    data class Loading(val appointmentId: UUID) : AppointmentDetailStateUpdate
    data class Ready(val content: AppointmentDetailProjection) : AppointmentDetailStateUpdate
    data class Refreshing(val content: AppointmentDetailProjection) : AppointmentDetailStateUpdate
    /**
     * Unlike Failed, which holds only the appointment id, this pairs a read failure with an
     * already loaded projection.
     */
    data class ContentFailed(
        val content: AppointmentDetailProjection,
        val failure: AppointmentDetailReadFailure,
    ) : AppointmentDetailStateUpdate

    data class Failed(
        val appointmentId: UUID,
        val failure: AppointmentDetailReadFailure,
    ) : AppointmentDetailStateUpdate

    data class NotFound(val appointmentId: UUID) : AppointmentDetailStateUpdate
}
