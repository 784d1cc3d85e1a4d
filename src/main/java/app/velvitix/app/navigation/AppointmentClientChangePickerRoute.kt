package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Typed destination for the appointment client change picker. */
@Serializable
@SerialName("appointment_client_change_picker")
data class AppointmentClientChangePickerRoute(
    val changeId: String,
    val sourceClientId: String,
    val createAppointmentId: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
