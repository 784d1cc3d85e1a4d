/*
 * Enumerates the validation and failure outcomes for creating an expense.
 */
package app.velvitix.feature.expenses.ui

enum class ExpenseCreateValidation {
    TITLE_REQUIRED,
    INVALID_AMOUNT,
    INVALID_DATE_TIME,
    CREATE_FAILED,
    SAVE_FAILED,
}
