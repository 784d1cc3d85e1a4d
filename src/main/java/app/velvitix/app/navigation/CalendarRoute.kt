/*
 * Argument-free navigation destination held as one serializable object under a fixed serial name.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("calendar")
data object CalendarRoute : VelvitixRoute
