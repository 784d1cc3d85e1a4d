/*
 * Holds correction form fields, keeping the amount as raw text rather than minor units.
 */
package app.velvitix.feature.expenses.ui

import java.time.Instant

data class ExpenseCorrectionDraft(
    val title: String,
    val amountText: String,
    val occurredAt: Instant,
    val note: String,
)
