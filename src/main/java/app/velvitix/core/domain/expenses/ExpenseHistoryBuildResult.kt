/*
 * Either a built ExpenseHistoryIndex or the failure that stopped it.
 */
package app.velvitix.core.domain.expenses

sealed interface ExpenseHistoryBuildResult {
    data class Success(val index: ExpenseHistoryIndex) : ExpenseHistoryBuildResult
    data class Failure(val reason: ExpenseHistoryBuildFailure) : ExpenseHistoryBuildResult
}
