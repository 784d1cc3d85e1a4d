/*
 * Serializable route that identifies the appointment to reschedule by its id.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If allowsSeriesCreation is left out, it is true.
 */
@Serializable
@SerialName("reschedule_appointment")
data class RescheduleAppointmentRoute(
    val appointmentId: String,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
