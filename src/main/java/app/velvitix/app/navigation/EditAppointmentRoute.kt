package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Appointment edit screen.
 *
 * @property appointmentId The unique identifier for the appointment
 */
@SerialName("edit_appointment")
@Serializable
data class EditAppointmentRoute(
    val appointmentId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true
) : VelvitixRoute
