/*
 * Provides a preview operations presenter whose state starts at Loading and never moves, since
 * retry returns Unit and nothing emits.
 */
package app.velvitix.app

import app.velvitix.feature.accounting.ui.AccountingOperationsPresenter
import app.velvitix.feature.accounting.ui.AccountingOperationsUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAccountingOperationsPresenter : AccountingOperationsPresenter {
    override val accountingOperationsState: StateFlow<AccountingOperationsUiState> =
        MutableStateFlow(AccountingOperationsUiState.Loading)

    override fun retryAccountingOperations() = Unit
}
