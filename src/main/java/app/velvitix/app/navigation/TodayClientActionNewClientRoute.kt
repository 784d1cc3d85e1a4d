package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Opens client creation with a pending follow-up action, carried in the route payload.
@SerialName("today_client_action_new_client")
@Serializable
data class TodayClientActionNewClientRoute(
    val actionRawValue: String,
    val selectedDayEpochMillis: Long? = null,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
) : VelvitixRoute
