/*
 * Navigation route with no arguments, serialized as "new_service"; as a data object it has a
 * single instance.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_service")
data object NewServiceRoute : VelvitixRoute
