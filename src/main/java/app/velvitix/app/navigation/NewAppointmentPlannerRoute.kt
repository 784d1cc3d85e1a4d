/*
 * Navigation destination for planning a new appointment for one client, identified by its string
 * id.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Billing and series flags default to true, and the selected day defaults to null.
 */
@Serializable
@SerialName("new_appointment_planner")
data class NewAppointmentPlannerRoute(
    val clientId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
    val selectedDayEpochMillis: Long? = null,
) : VelvitixRoute
