/*
 * Builds the dashboard figures for one period window from the ledger and expense indexes plus the
 * query snapshot's active clients and completed appointment count, and sorts client names by the
 * request's locale. The comparator and the projector each get a checkpoint that throws once the
 * calling coroutine is cancelled, so a long sort stops when its work has been superseded.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.common.text.LocalizedNaturalTextComparator
import app.velvitix.core.domain.expenses.ExpenseHistoryIndex
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.feature.accounting.data.AccountingDashboardQuerySnapshot
import app.velvitix.feature.accounting.domain.AccountingDashboardBuildResult
import app.velvitix.feature.accounting.domain.AccountingDashboardProjector
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun projectDashboard(
    window: AccountingPeriodWindow,
    ledger: ClientLedgerIndex,
    expenses: ExpenseHistoryIndex,
    snapshot: AccountingDashboardQuerySnapshot,
    request: AccountingDashboardRequest,
): AccountingDashboardBuildResult {
    // Captured here so the checkpoint lambdas can test cancellation without calling a suspend
    // function themselves.
    val context = currentCoroutineContext()

    // Sorting and projection check for cancellation of the calling coroutine.
    return AccountingDashboardProjector.project(
        period = window,
        ledgerIndex = ledger,
        expenseIndex = expenses,
        clients = snapshot.activeClients,
        completedAppointmentCount = snapshot.completedAppointmentCount,
        clientNameComparator = LocalizedNaturalTextComparator(
            locale = request.locale,
            cancellationCheckpoint = { context.ensureActive() },
        ),
        cancellationCheckpoint = { context.ensureActive() },
    )
}
