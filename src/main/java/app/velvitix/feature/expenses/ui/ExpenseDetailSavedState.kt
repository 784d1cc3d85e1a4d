/*
 * Abstracts saving, restoring by route expense id, and clearing a detail snapshot.
 */
package app.velvitix.feature.expenses.ui

import java.util.UUID

interface ExpenseDetailSavedState {
    fun restore(routeExpenseId: UUID): ExpenseDetailSavedSnapshot?

    fun save(snapshot: ExpenseDetailSavedSnapshot)

    fun clear()
}
