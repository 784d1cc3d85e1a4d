/*
 * Records which shared read failed, ledger or expense, and keeps that repository's own failure
 * type as the reason, so the two reads can fail separately.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.core.data.repository.ExpenseHistoryFailure

sealed interface AccountingDashboardSharedReadFailure {
    data class Ledger(
        val reason: ClientLedgerIndexFailure,
    ) : AccountingDashboardSharedReadFailure

    data class Expense(
        val reason: ExpenseHistoryFailure,
    ) : AccountingDashboardSharedReadFailure
}
