package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client edit screen.
 *
 * @property clientId The unique identifier for the client
 */
@SerialName("edit_client")
@Serializable
data class EditClientRoute(val clientId: String) : VelvitixRoute
