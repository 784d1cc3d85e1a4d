/*
 * Names the states of a detail save and the refresh after it.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseDetailOperation {
    IDLE,
    SAVING,
    AWAITING_REFRESH,
    REFRESH_FAILED,
}
