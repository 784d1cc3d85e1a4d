/*
 * Serializable navigation destination carrying a date string; both allow flags default to true and
 * the start epoch-milliseconds value to null.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("calendar_appointment_new_client")
data class CalendarAppointmentNewClientRoute(
    val localDate: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
    val initialStartEpochMillis: Long? = null
) : VelvitixRoute
