/*
 * Expense history failures are a failed database read, stored rows that fail mapping, or mapped
 * data that cannot form a valid history.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.domain.expenses.ExpenseHistoryBuildFailure

sealed interface ExpenseHistoryFailure {
    data object DatabaseRead : ExpenseHistoryFailure

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : ExpenseHistoryFailure

    data class InvalidHistory(
        val reason: ExpenseHistoryBuildFailure,
    ) : ExpenseHistoryFailure
}
