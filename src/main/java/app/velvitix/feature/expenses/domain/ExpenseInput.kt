/*
 * Holds the fields of an expense and validates them, giving back a normalized copy or null when
 * the title or amount is rejected.
 */
package app.velvitix.feature.expenses.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant

data class ExpenseInput(
    val title: String,
    val amountMinor: Long,
    val occurredAt: Instant,
    val note: String? = null,
) {
    internal fun normalizedOrNull(): ExpenseInput? {
        // A null here makes the whole input invalid, whatever the other fields hold.
        val normalizedTitle = DomainText.required(title)
            ?: return null
        // Amount must be positive and at most 10 000 000 000 minor units.
        if (amountMinor !in 1L..DomainValueLimits.MAX_MONEY_MINOR) {
            return null
        }
        // A new instance is built, so this one stays unchanged, and the note goes through
        // DomainText.optional.
        return ExpenseInput(
            title = normalizedTitle,
            amountMinor = amountMinor,
            occurredAt = occurredAt,
            note = DomainText.optional(note),
        )
    }
}
