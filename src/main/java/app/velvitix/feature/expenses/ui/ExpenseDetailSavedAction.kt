/*
 * rawValue gives each action a fixed lowercase string form.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseDetailSavedAction(val rawValue: String) {
    CORRECTION("correction"),
    CANCELLATION("cancellation"),
}
