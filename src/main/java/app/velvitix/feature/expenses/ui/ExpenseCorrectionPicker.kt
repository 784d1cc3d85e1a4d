/*
 * Enumerates the correction picker states: NONE, DATE and TIME.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseCorrectionPicker {
    NONE,
    DATE,
    TIME,
}
