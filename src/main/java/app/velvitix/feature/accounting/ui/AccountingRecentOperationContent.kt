/*
 * Wraps each recent-operations entry as a ledger item with its optional client, appointment and
 * package, or as an expense history item. stableId is prefixed by its kind, so a ledger id and an
 * expense id never match.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import java.util.Locale

sealed interface AccountingRecentOperationContent {
    val stableId: String

    data class Ledger(
        val item: ClientLedgerDisplayItem,
        val client: Client?,
        val appointment: Appointment?,
        val clientPackage: ClientPackage?,
    ) : AccountingRecentOperationContent {
        override val stableId: String = "ledger-${item.stableKey}"
    }

    data class Expense(
        val item: ExpenseHistoryItem,
    ) : AccountingRecentOperationContent {
        /**
         * Joins the current id and then the previous ids in order, upper-cased with Locale.ROOT;
         * for example, ids a, b, c give expense-A-B-C.
         */
        override val stableId: String = buildString {
            append("expense-")
            val ids = buildList {
                add(item.current.id)
                addAll(item.previous.map { it.id })
            }
            append(ids.joinToString(separator = "-") { it.toString().uppercase(Locale.ROOT) })
        }
    }
}
