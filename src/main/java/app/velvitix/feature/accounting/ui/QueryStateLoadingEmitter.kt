/*
 * Emits the single Loading query state into a dashboard query-state flow collector.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<AccountingDashboardQueryState>.emitQueryStateLoading() {
    emit(AccountingDashboardQueryState.Loading)
}
