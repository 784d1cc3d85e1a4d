/*
 * Either a terminal load or a projected dashboard, which carries its selection, period window,
 * projection and refresh flag.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingDashboardProjection
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow

internal sealed interface AccountingDashboardProjectionLoad {
    data class Terminal(
        val load: AccountingDashboardLoad,
    ) : AccountingDashboardProjectionLoad

    data class Projected(
        val selection: AccountingDashboardSelection,
        val window: AccountingPeriodWindow,
        val projection: AccountingDashboardProjection,
        val sharedFailure: AccountingDashboardSharedReadFailure?,
        val isRefreshing: Boolean,
    ) : AccountingDashboardProjectionLoad
}
