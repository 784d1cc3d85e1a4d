/*
 * Holds create form fields, where the text fields default to empty and occurredAt must be given.
 */
package app.velvitix.feature.expenses.ui

import java.time.Instant

data class ExpenseCreateDraft(
    val title: String = "",
    val amountText: String = "",
    val occurredAt: Instant,
    val note: String = "",
)
