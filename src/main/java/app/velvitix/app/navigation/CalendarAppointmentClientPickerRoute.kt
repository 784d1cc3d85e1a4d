/*
 * Navigation route carrying a date string, two feature flags and an optional start time in epoch
 * milliseconds.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take the defaults below.
 */
@Serializable
@SerialName("calendar_appointment_client_picker")
data class CalendarAppointmentClientPickerRoute(
    val localDate: String,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
    val initialStartEpochMillis: Long? = null,
) : VelvitixRoute
