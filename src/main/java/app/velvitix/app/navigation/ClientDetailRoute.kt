/*
 * Navigation destination that carries one client identifier string, serialized under a fixed
 * serial name.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("client_detail")
data class ClientDetailRoute(val clientId: String) : VelvitixRoute
