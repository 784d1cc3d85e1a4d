/*
 * Serializable route that carries the date of a schedule day override as a plain string.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("schedule_day_override")
data class ScheduleDayOverrideRoute(val localDate: String) : VelvitixRoute
