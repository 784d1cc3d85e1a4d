/*
 * Singleton navigation destination with no arguments, serialized under the fixed name
 * "account_deletion".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("account_deletion")
public data object AccountDeletionRoute : VelvitixRoute
