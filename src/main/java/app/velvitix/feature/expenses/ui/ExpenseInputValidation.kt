/*
 * Result of checking expense input: either the accepted ExpenseInput or a single
 * ExpenseDetailValidation reason for rejecting it.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.feature.expenses.domain.ExpenseInput

internal sealed interface ExpenseInputValidation {
    data class Valid(val input: ExpenseInput) : ExpenseInputValidation
    data class Invalid(val reason: ExpenseDetailValidation) : ExpenseInputValidation
}
