/*
 * Lists why an expense history index fails to build, each case carrying the expense ids involved
 * except CycleDetected.
 */
package app.velvitix.core.domain.expenses

import java.util.UUID

sealed interface ExpenseHistoryBuildFailure {
    data object CycleDetected : ExpenseHistoryBuildFailure
    data class DuplicateExpenseId(val expenseId: UUID) : ExpenseHistoryBuildFailure
    data class MissingPredecessor(
        val expenseId: UUID,
        val predecessorId: UUID,
    ) : ExpenseHistoryBuildFailure

    data class MultipleSuccessors(val expenseId: UUID) : ExpenseHistoryBuildFailure
}
