/*
 * Navigation destination that carries three string identifiers and two boolean flags, serialized
 * under a fixed name.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("appointment_client_change_new_client")
data class AppointmentClientChangeNewClientRoute(
    val changeId: String,
    val sourceClientId: String,
    val createAppointmentId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
