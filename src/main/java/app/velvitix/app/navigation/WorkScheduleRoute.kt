/*
 * Argument-free serializable route: one data object, encoded under the serial name
 * "work_schedule".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("work_schedule")
internal data object WorkScheduleRoute : VelvitixRoute
