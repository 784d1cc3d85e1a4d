/*
 * Singleton navigation destination with no arguments, serialized under the fixed name
 * "accounting_operations".
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("accounting_operations")
public data object AccountingOperationsRoute : VelvitixRoute
