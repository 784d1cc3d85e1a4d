/*
 * Holds the ledger index and expense history in separate value states, so each one can load,
 * refresh or fail on its own.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.ledger.ClientLedgerIndex

data class AccountingDashboardSharedReadState(
    val ledger: AccountingDashboardSharedValueState<ClientLedgerIndex>,
    val expenses: AccountingDashboardSharedValueState<ExpenseHistoryIndex>,
)
