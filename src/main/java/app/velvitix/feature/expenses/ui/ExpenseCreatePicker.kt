/*
 * Which picker the create form shows: none, date or time.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseCreatePicker {
    NONE,
    DATE,
    TIME,
}
