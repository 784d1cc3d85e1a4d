/*
 * Serializable navigation destination for one appointment by id, with an optional launch action
 * and request id.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("appointment_detail")
data class AppointmentDetailRoute(
    val appointmentId: String,
    val launchActionRawValue: String? = null,
    val launchRequestId: String? = null,
) : VelvitixRoute
