/*
 * Navigation route serialized as "new_payment_for_client", carrying a required clientId and an
 * optional appointmentId that defaults to null.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_payment_for_client")
data class NewPaymentForClientRoute(
    val clientId: String,
    val appointmentId: String? = null,
) : VelvitixRoute
