/*
 * A serializable navigation key holding a client id, feature switches and optional
 * epoch-millisecond times.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name stays the same even if the class is renamed.
 */
@Serializable
@SerialName("new_appointment_for_client")
data class NewAppointmentForClientRoute(
    val clientId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
    val selectedDayEpochMillis: Long? = null,
    val allowsClientChange: Boolean = false,
    val initialStartEpochMillis: Long? = null ,
) : VelvitixRoute
