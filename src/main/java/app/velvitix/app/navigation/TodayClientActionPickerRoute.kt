/*
 * Serializable route carrying a raw action string, an optional day in epoch milliseconds and two
 * flags.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, identifies it when encoded; omitted fields decode as a null
 * day and both flags true.
 */
@Serializable
@SerialName("today_client_action_picker")
internal data class TodayClientActionPickerRoute(
    val actionRawValue: String,
    val selectedDayEpochMillis: Long? = null,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
