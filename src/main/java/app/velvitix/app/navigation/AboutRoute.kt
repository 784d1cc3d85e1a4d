/*
 * Singleton navigation destination with no arguments, serialized under the fixed name "about".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("about")
public data object AboutRoute : VelvitixRoute
