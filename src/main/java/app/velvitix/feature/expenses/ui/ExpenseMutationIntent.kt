/*
 * Wraps either a correction command or a cancellation command in one sealed type, so a caller can
 * handle both kinds of mutation exhaustively.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.feature.expenses.domain.CancelExpenseCommand
import app.velvitix.feature.expenses.domain.CorrectExpenseCommand

internal sealed interface ExpenseMutationIntent {
    data class Correction(val command: CorrectExpenseCommand) : ExpenseMutationIntent

    data class Cancellation(val command: CancelExpenseCommand) : ExpenseMutationIntent
}
