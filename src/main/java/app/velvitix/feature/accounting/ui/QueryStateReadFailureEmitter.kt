/*
 * Turns a failed query-state read into a DatabaseReadFailed state, but rethrows cancellation and
 * Errors so they end collection instead of becoming UI states.
 */
package app.velvitix.feature.accounting.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<AccountingDashboardQueryState>.emitQueryStateReadFailure(
    e: Throwable,
) {
    // Cancellation and non-Exception throwables propagate unchanged.
    if (e is CancellationException) throw e
    if (e !is Exception) throw e
    emit(AccountingDashboardQueryState.DatabaseReadFailed(e))
}
