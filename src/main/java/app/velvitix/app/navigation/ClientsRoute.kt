/*
 * Serializable navigation route with no arguments, registered under the serial name clients.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clients")
data object ClientsRoute : VelvitixRoute
