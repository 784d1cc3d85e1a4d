/*
 * Reports an exception thrown while reading recent context as a DatabaseRead failure for the
 * projection's selection and window, keeping the original exception in the emitted load.
 */
package app.velvitix.feature.accounting.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<AccountingDashboardLoad>.emitRecentContextReadFailure(
    load: AccountingDashboardProjectionLoad.Projected,
    e: Throwable,
) {
    // Cancellation and non-Exception throwables propagate unchanged.
    if (e is CancellationException) throw e
    if (e !is Exception) throw e
    emit(
        AccountingDashboardLoad.Failed(
            selection = load.selection,
            window = load.window,
            failure = AccountingDashboardReadFailure.DatabaseRead,
            null,
            e,
        ),
    )
}
