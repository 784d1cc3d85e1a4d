/*
 * Serializable route carrying an appointment id plus a flag that is true unless given.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("extend_appointment_series")
data class ExtendAppointmentSeriesRoute(
    val appointmentId: String,
    val allowsSeriesCreation: Boolean = true
) : VelvitixRoute
