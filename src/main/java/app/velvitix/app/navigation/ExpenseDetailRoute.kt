/*
 * Serializable route carrying one expense id, encoded under the name expense_detail.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expense_detail")
data class ExpenseDetailRoute(val expenseId: String) : VelvitixRoute
