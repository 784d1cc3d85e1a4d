/*
 * Forwards every load from the holder's observeRequest for one request into this collector until
 * that flow completes.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<AccountingDashboardLoad>.emitRequestSnapshots(
    holder: AccountingDashboardStateHolder,
    request: AccountingDashboardRequest,
) = emitAll(holder.observeRequest(request))
