/*
 * Tracks the expense history read. Refreshing and Failed carry the last loaded index so earlier
 * data can stay on screen, but Failed's previous is nullable for when no index exists.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.data.repository.ExpenseHistoryFailure
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex

sealed interface ExpenseHistoryReadState {
    data object Loading : ExpenseHistoryReadState
    data class Ready(val index: ExpenseHistoryIndex) : ExpenseHistoryReadState
    data class Refreshing(val previous: ExpenseHistoryIndex) : ExpenseHistoryReadState
    data class Failed(
        val failure: ExpenseHistoryFailure,
        val previous: ExpenseHistoryIndex?,
    ) : ExpenseHistoryReadState
}
