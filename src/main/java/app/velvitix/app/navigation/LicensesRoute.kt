/*
 * Argument-free serializable route, a single object, serialized under the fixed name licenses.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("licenses")
data object LicensesRoute : VelvitixRoute
