/*
 * Storage slot for a create-session snapshot, which the holder writes, reads back and clears.
 */
package app.velvitix.feature.expenses.ui

interface ExpenseCreateSavedState {
    fun save(snapshot: ExpenseCreateSavedSnapshot)

    fun restore(): ExpenseCreateSavedSnapshot?

    fun clear()
}
