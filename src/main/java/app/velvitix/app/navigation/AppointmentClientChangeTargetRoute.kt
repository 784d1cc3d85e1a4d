/*
 * Serializable navigation destination carrying string ids for a change, its source and target
 * clients, and an appointment.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both flags take true when omitted.
 */
@Serializable
@SerialName("appointment_client_change_target")
data class AppointmentClientChangeTargetRoute(
    val changeId: String,
    val sourceClientId: String,
    val targetClientId: String,
    val createAppointmentId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
