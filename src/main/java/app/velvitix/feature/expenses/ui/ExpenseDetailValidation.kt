/*
 * Reasons a correction can be rejected, from draft checks through to a failed save.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseDetailValidation {
    TITLE_REQUIRED,
    INVALID_AMOUNT,
    INVALID_DATE_TIME,
    NO_CHANGES,
    SAVE_FAILED,
}
