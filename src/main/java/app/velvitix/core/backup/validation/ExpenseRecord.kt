/*
 * Pairs an expense id and the optional id of the expense it replaces with its path string.
 */
package app.velvitix.core.backup.validation

import java.util.UUID

internal data class ExpenseRecord(
    val id: UUID,
    val replacedExpenseId: UUID?,
    val path: String,
)
