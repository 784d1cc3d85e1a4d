/*
 * Argument-free route to the new-expense destination, serialized as new_expense.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("new_expense")
data object NewExpenseRoute : VelvitixRoute
