/*
 * Serializable navigation route carrying the id of the client package to show.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("client_package_detail")
data class ClientPackageDetailRoute(
    val packageId: String
) : VelvitixRoute
