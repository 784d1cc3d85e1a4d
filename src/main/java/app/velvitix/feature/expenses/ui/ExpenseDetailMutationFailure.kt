/*
 * Names the reasons a correction, cancellation or save can fail.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseDetailMutationFailure {
    CORRECTION_UNAVAILABLE,
    CANCELLATION_UNAVAILABLE,
    SAVE_FAILED,
}
