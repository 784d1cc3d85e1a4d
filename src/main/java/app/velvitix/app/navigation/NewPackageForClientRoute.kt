/*
 * Navigation route serialized as "new_package_for_client", carrying a required clientId and an
 * optional createAppointmentId that defaults to null.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_package_for_client")
data class NewPackageForClientRoute(
    val clientId: String,
    val createAppointmentId: String? = null,
) : VelvitixRoute
