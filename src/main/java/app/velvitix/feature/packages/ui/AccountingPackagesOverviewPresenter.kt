/*
 * Exposes the overview's UI state as a StateFlow, along with a retry action.
 */
package app.velvitix.feature.packages.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountingPackagesOverviewPresenter {
    val accountingPackagesOverviewState: StateFlow<AccountingPackagesOverviewUiState>

    fun retryAccountingPackagesOverview()
}
