/*
 * A no-op ExpenseDetailSavedState: restore returns null for any routeExpenseId, and save and clear
 * do nothing.
 */
package app.velvitix.feature.expenses.ui

import java.util.UUID

object EmptyExpenseDetailSavedState : ExpenseDetailSavedState {
    override fun restore(routeExpenseId: UUID): ExpenseDetailSavedSnapshot? = null

    override fun save(snapshot: ExpenseDetailSavedSnapshot) = Unit

    override fun clear() = Unit
}
