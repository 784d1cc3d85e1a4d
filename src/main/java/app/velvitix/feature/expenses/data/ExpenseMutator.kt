/*
 * Declares the contract for changing expenses: issuing a fresh expense id, and running create,
 * correct and cancel commands. Each command suspends and returns a VelvitixTransactionResult that
 * holds either a commit or a rejection.
 */
package app.velvitix.feature.expenses.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.expenses.domain.CancelExpenseCommand
import app.velvitix.feature.expenses.domain.CorrectExpenseCommand
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import java.util.UUID

interface ExpenseMutator {
    fun newExpenseId(): UUID

    suspend fun create(
        command: CreateExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection>

    suspend fun correct(
        command: CorrectExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection>

    suspend fun cancel(
        command: CancelExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection>
}
