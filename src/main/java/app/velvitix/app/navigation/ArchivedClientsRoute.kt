/*
 * Navigation destination with no arguments, a singleton object serialized under the name
 * archived_clients.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("archived_clients")
data object ArchivedClientsRoute : VelvitixRoute
