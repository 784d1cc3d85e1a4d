/*
 * Navigation route with no arguments whose serial name, "today_past_open_appointments", is set
 * apart from the class name, so renaming the class leaves it unchanged.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("today_past_open_appointments")
data object PastOpenAppointmentsRoute : VelvitixRoute
