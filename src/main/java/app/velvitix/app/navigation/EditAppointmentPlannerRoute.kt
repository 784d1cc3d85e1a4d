/*
 * Serializable navigation route for editing one appointment, identified by its id.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("edit_appointment_planner")
data class EditAppointmentPlannerRoute(
    val appointmentId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true
) : VelvitixRoute
