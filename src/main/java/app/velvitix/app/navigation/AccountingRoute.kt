/*
 * Navigation destination with no arguments; as a data object it has a single instance, serialized
 * as accounting.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("accounting")
data object AccountingRoute : VelvitixRoute
