/*
 * Navigation destination that carries the picker action as a plain string, which
 * AccountingClientPickerAction.fromRawValue maps back to an action or null.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("accounting_client_picker")
public data class AccountingClientPickerRoute(
    public val actionRawValue: String,
) : VelvitixRoute
