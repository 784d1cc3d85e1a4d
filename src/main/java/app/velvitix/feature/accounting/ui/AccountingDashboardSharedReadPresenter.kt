/*
 * Exposes the current shared read state as a StateFlow, along with a call that triggers a retry.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountingDashboardSharedReadPresenter {
    val accountingDashboardSharedReadState: StateFlow<AccountingDashboardSharedReadState>

    fun retryAccountingDashboardSharedReads()
}
