/*
 * Exposes observable operations UI state plus a retry entry point.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountingOperationsPresenter {
    val accountingOperationsState: StateFlow<AccountingOperationsUiState>

    fun retryAccountingOperations()
}
