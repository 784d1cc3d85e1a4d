/*
 * Navigation destination with no arguments, serialized under the name accounting_packages.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("accounting_packages")
data object AccountingPackagesRoute : VelvitixRoute
