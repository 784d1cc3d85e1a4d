/*
 * Names the reasons loading an expense detail can fail.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseDetailLoadFailure {
    NOT_FOUND,
    INVALID_STORED_DATA,
    DATABASE_READ,
    TIME_ZONE_READ,
}
