/*
 * A command that pairs a new expense ID with its input.
 */
package app.velvitix.feature.expenses.domain

import java.util.UUID

data class CreateExpenseCommand(
    val expenseId: UUID,
    val input: ExpenseInput,
)
