/*
 * A command that pairs the target expense ID with a replacement ID and its new input.
 */
package app.velvitix.feature.expenses.domain

import java.util.UUID

data class CorrectExpenseCommand(
    val replacementExpenseId: UUID,
    val targetExpenseId: UUID,
    val input: ExpenseInput,
)
