/*
 * Backs Compose previews of series extension with a presenter whose flow holds Inactive from
 * creation and is never written. Activation, end-date picking, saving and conflict handling all
 * return Unit, so no sequence of calls changes what the screen renders.
 */
package app.velvitix.app

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionPresenter
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionUiState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAppointmentSeriesExtensionPresenter : AppointmentSeriesExtensionPresenter {
    override val appointmentSeriesExtensionState: StateFlow<AppointmentSeriesExtensionUiState> =
        MutableStateFlow(AppointmentSeriesExtensionUiState.Inactive)

    override fun activateAppointmentSeriesExtension(
        appointmentId: UUID,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    /**
     * Returns false for every id because no saved extension is ever recorded.
     */
    override fun consumeAppointmentSeriesExtensionSaved(appointmentId: UUID): Boolean = false

    override fun retryAppointmentSeriesExtension(): Unit = Unit

    override fun openAppointmentSeriesExtensionEndDatePicker(): Unit = Unit

    /**
     * The chosen date is dropped, so the end date shown through the state never updates.
     */
    override fun selectAppointmentSeriesExtensionEndDate(date: ScheduleDate): Unit = Unit

    override fun saveAppointmentSeriesExtension(): Unit = Unit

    override fun createAllAppointmentSeriesExtensionDates(): Unit = Unit

    override fun skipConflictingAppointmentSeriesExtensionDates(): Unit = Unit

    override fun dismissAppointmentSeriesExtensionOverlay(): Unit = Unit

    override fun closeAppointmentSeriesExtension(): Unit = Unit
}
