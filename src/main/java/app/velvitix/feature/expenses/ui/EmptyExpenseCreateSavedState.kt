/*
 * A no-op ExpenseCreateSavedState: restore always returns null, and save and clear do nothing.
 */
package app.velvitix.feature.expenses.ui

object EmptyExpenseCreateSavedState : ExpenseCreateSavedState {
    override fun restore(): ExpenseCreateSavedSnapshot? = null

    override fun save(snapshot: ExpenseCreateSavedSnapshot) = Unit

    override fun clear() = Unit
}
