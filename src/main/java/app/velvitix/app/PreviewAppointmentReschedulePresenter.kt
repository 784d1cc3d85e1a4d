/*
 * Supplies Compose previews with an AppointmentReschedulePresenter frozen at the Inactive state,
 * since the seeded flow is never written. Activation, series-date choices, overlap confirmation,
 * scope choices and closing all return Unit and change nothing.
 */
package app.velvitix.app

import app.velvitix.feature.appointments.ui.AppointmentReschedulePresenter
import app.velvitix.feature.appointments.ui.AppointmentRescheduleUiState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAppointmentReschedulePresenter : AppointmentReschedulePresenter {
    /**
     * Seeded once with Inactive; as an object property it is shared by all previews.
     */
    override val appointmentRescheduleState: StateFlow<AppointmentRescheduleUiState> =
        MutableStateFlow(AppointmentRescheduleUiState.Inactive)

    override fun activateAppointmentReschedule(
        appointmentId: UUID,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    /**
     * Returns false whatever the id, so a caller checking for a saved reschedule never finds one
     * here.
     */
    override fun consumeAppointmentRescheduleSaved(appointmentId: UUID): Boolean = false

    override fun retryAppointmentReschedule(): Unit = Unit

    override fun moveAllAppointmentRescheduleSeriesDates(): Unit = Unit

    override fun skipConflictingAppointmentRescheduleSeriesDates(): Unit = Unit

    override fun dismissAppointmentRescheduleOverlay(): Unit = Unit

    override fun confirmAppointmentRescheduleOverlap(): Unit = Unit

    override fun chooseAppointmentRescheduleSingleScope(): Unit = Unit

    override fun chooseAppointmentRescheduleFollowingScope(): Unit = Unit

    override fun closeAppointmentReschedule(): Unit = Unit
}
