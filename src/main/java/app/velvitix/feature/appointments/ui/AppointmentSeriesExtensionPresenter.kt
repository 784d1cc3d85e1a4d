/*
 * Contract for the appointment series extension flow. It exposes one state stream for the screen
 * to observe, plus commands to open or close the flow for an appointment, retry, pick an end date,
 * save, and resolve conflicting dates.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface AppointmentSeriesExtensionPresenter {
    val appointmentSeriesExtensionState: StateFlow<AppointmentSeriesExtensionUiState>

    /**
     * Callers that omit allowsSeriesCreation get true.
     */
    fun activateAppointmentSeriesExtension(
        appointmentId: UUID,
        allowsSeriesCreation: Boolean = true
    )

    fun closeAppointmentSeriesExtension()

    fun retryAppointmentSeriesExtension()

    fun consumeAppointmentSeriesExtensionSaved(appointmentId: UUID): Boolean

    fun openAppointmentSeriesExtensionEndDatePicker()

    fun dismissAppointmentSeriesExtensionOverlay()

    fun selectAppointmentSeriesExtensionEndDate(date: ScheduleDate)
    fun saveAppointmentSeriesExtension()

    fun skipConflictingAppointmentSeriesExtensionDates()

    fun createAllAppointmentSeriesExtensionDates()
}
