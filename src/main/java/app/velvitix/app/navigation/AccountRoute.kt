/*
 * Singleton navigation destination with no arguments, serialized under the fixed name "account".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("account")
public data object AccountRoute : VelvitixRoute
