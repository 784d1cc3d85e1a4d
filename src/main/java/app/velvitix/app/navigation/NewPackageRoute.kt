/*
 * Navigation route with no arguments, which kotlinx.serialization encodes under the name
 * "new_package".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_package")
data object NewPackageRoute : VelvitixRoute
