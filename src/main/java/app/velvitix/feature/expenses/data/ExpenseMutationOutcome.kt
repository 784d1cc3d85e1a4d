/*
 * Lists four outcome kinds an expense mutation can report, including an already-committed case.
 */
package app.velvitix.feature.expenses.data

enum class ExpenseMutationOutcome {
    CREATED,
    CORRECTED,
    CANCELLED,
    ALREADY_COMMITTED,
}
