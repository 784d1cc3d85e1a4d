/*
 * Wraps ledger display items and expense history items in one sealed type with a shared stable id
 * and display date, so both kinds can be sorted together. Ledger ids prefix the ledger stable key,
 * and expense ids join the current and every previous revision id, uppercased, after an "expense-"
 * prefix.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import java.time.Instant

sealed interface AccountingOperationItem {
    val stableId: String
    val displayDate: Instant

    data class Ledger(
        val item: ClientLedgerDisplayItem,
    ) : AccountingOperationItem {
        override val stableId: String = "ledger-${item.stableKey}"
        override val displayDate: Instant = item.displayDate
    }

    data class Expense(
        val item: ExpenseHistoryItem,
    ) : AccountingOperationItem {
        override val stableId: String = listOf(
            item.current.id,
            *item.previous.map { it.id }.toTypedArray(),
        ).joinToString(prefix = "expense-", separator = "-") { id ->
            id.toString().uppercase()
        }
        override val displayDate: Instant = item.displayDate
    }
}
