/*
 * Forwards every load emitted by the holder's recent-context observation for a projection into
 * this collector, suspending until that flow completes.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<AccountingDashboardLoad>.emitWindowRecentContext(
    holder: AccountingDashboardStateHolder,
    load: AccountingDashboardProjectionLoad,
) {
    emitAll(
        holder.observeRecentContext(
            projection = load,
        ),
    )
}
