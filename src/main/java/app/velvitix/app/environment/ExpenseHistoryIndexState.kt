/*
 * Models the expense history index as a lifecycle state. indexOrNull lets callers keep showing an
 * index that was already loaded while a reload runs or after it fails. Loading is the only state
 * that never carries one.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ExpenseHistoryFailure
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex

sealed interface ExpenseHistoryIndexState {
    val indexOrNull: ExpenseHistoryIndex?

    data object Loading : ExpenseHistoryIndexState {
        override val indexOrNull: ExpenseHistoryIndex? = null
    }

    data class Ready(val index: ExpenseHistoryIndex) : ExpenseHistoryIndexState {
        override val indexOrNull = index
    }

    data class Refreshing(val previous: ExpenseHistoryIndex) : ExpenseHistoryIndexState {
        override val indexOrNull = previous
    }

    /**
     * previous is null when the failure arrives before any index has loaded.
     */
    data class Failed(
        val failure: ExpenseHistoryFailure,
        val previous: ExpenseHistoryIndex?,
    ) : ExpenseHistoryIndexState {
        override val indexOrNull = previous
    }
}
