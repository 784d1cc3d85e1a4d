/*
 * Serializable route with no arguments; as a data object, it has only one instance.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("services") data object ServicesRoute : VelvitixRoute
