/*
 * Argument-free route to the new-client destination, serialized as new_client.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_client")
data object NewClientRoute : VelvitixRoute
