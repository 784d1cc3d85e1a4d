/*
 * Argument-free serializable route: one data object, encoded under the serial name "today".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("today")
internal data object TodayRoute : VelvitixRoute
