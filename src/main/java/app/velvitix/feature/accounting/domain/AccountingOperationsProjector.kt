/*
 * Lists every accounting operation across all time, newest first: ledger display items built from
 * non-voided entries that have a balance delta, plus every expense history item, voided or not.
 * Date ties fall to the descending stable id, the same order the dashboard uses. The checkpoint
 * runs in every loop and comparator.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import java.util.ArrayList
import java.util.Collections

object AccountingOperationsProjector {
    fun project(
        ledgerIndex: ClientLedgerIndex,
        expenseIndex: ExpenseHistoryIndex,
        cancellationCheckpoint: () -> Unit = {},
    ): List<AccountingOperationItem> {
        cancellationCheckpoint()
        val activeLedgerEntries = ledgerIndex.entries.mapNotNull { entry ->
            cancellationCheckpoint()
            // Unlike the dashboard, this drops entries without a balance delta before the display
            // items are built.
            entry.takeIf { it.voidedAt == null && it.balanceDeltaMinor != null }
        }
        val operations = buildList {
            ledgerIndex.displayItems(
                sourceEntries = activeLedgerEntries,
                cancellationCheckpoint = cancellationCheckpoint,
            ).forEach { item ->
                cancellationCheckpoint()
                add(AccountingOperationItem.Ledger(item))
            }
            expenseIndex.items.forEach { expense ->
                cancellationCheckpoint()
                add(AccountingOperationItem.Expense(expense))
            }
        }.sortedWith { left, right ->
            cancellationCheckpoint()
            right.displayDate.compareTo(left.displayDate)
                .takeIf { it != 0 }
                ?: right.stableId.compareTo(left.stableId)
        }
        return Collections.unmodifiableList(ArrayList(operations))
    }
}
