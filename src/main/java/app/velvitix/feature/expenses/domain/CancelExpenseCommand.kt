/*
 * A command carrying only the ID of the expense to cancel.
 */
package app.velvitix.feature.expenses.domain

import java.util.UUID

data class CancelExpenseCommand(
    val targetExpenseId: UUID,
)
