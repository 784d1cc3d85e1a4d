/*
 * Presents a chain's newest expense for display: a voided head shows a fixed title and zero
 * amount, and corrections mean either earlier versions or voiding.
 */
package app.velvitix.core.domain.expenses

import app.velvitix.core.domain.model.Expense
import java.time.Instant

data class ExpenseHistoryItem(
    val current: Expense,
    val previous: List<Expense>,
) {
    val displayTitle: String
        get() = if (current.isVoided) CANCELLED_TITLE else current.title

    /**
     * Amounts are shown negated, so an amountMinor of 1250 displays as -1250.
     */
    val displayAmountMinor: Long
        get() = if (current.isVoided) 0L else -current.amountMinor

    val displayDate: Instant
        get() = current.occurredAt

    val cancelledAt: Instant?
        get() = current.voidedAt

    val hasCorrections: Boolean
        get() = previous.isNotEmpty() || current.isVoided

    companion object {
        private const val CANCELLED_TITLE = "Расход отменён"
    }
}
