/*
 * Sealed, so exactly one of these four overlay kinds is active over an expense detail at a time.
 */
package app.velvitix.feature.expenses.ui

sealed interface ExpenseDetailOverlay {
    data object None : ExpenseDetailOverlay
    data object CancellationConfirmation : ExpenseDetailOverlay
    data class MutationFailure(val failure: ExpenseDetailMutationFailure) : ExpenseDetailOverlay
    data class CorrectionEditor(
        val draft: ExpenseCorrectionDraft,
        val picker: ExpenseCorrectionPicker = ExpenseCorrectionPicker.NONE,
    ) : ExpenseDetailOverlay
}
