/*
 * Navigation route with no arguments, serialized as "new_payment"; as a data object it has a
 * single instance.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_payment")
data object NewPaymentRoute : VelvitixRoute
