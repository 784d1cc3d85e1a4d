/*
 * Singleton navigation destination with no arguments, serialized under the fixed name
 * "account_password_change", so stored routes decode to it.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("account_password_change")
public data object AccountPasswordChangeRoute : VelvitixRoute
