/*
 * Serializable navigation destination that carries the service id to edit.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("edit_service")
data class EditServiceRoute(val serviceId: String) : VelvitixRoute
