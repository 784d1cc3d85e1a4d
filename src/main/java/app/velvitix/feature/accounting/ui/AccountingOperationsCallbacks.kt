/*
 * Groups the accounting operations screen's action callbacks into one value; the open callbacks
 * receive the chosen item's UUID.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

data class AccountingOperationsCallbacks(
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
    val onAddPayment: () -> Unit,
    val onAddExpense: () -> Unit,
    val onOpenLedgerEntry: (UUID) -> Unit,
    val onOpenExpense: (UUID) -> Unit,
)
