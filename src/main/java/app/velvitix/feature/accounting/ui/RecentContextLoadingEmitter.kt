/*
 * Emits a Loading dashboard load for a projection, copying its selection and window so the pending
 * state matches the projected query.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<AccountingDashboardLoad>.emitRecentContextLoading(
    load: AccountingDashboardProjectionLoad.Projected,
) {
    emit(
        AccountingDashboardLoad.Loading(
            selection = load.selection,
            window = load.window,
        ),
    )
}
