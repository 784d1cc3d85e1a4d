/*
 * Argument-free navigation destination held as one serializable object under its own serial name.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("client_contact_import")
data object ClientContactImportRoute : VelvitixRoute
