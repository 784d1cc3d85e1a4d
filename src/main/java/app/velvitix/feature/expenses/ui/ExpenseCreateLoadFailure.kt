/*
 * Lists create-screen load failures, and its only case is TIME_ZONE_READ.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseCreateLoadFailure {
    TIME_ZONE_READ,
}
