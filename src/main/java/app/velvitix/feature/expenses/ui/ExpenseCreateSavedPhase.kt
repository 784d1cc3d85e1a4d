/*
 * Persisted progress of a create write, from draft to committed, each paired with a string.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseCreateSavedPhase(
    val rawValue: String,
) {
    DRAFT(rawValue = "draft"),
    RETRYABLE(rawValue = "retryable"),
    UNKNOWN(rawValue = "unknown"),
    COMMITTED(rawValue = "committed"),
}
