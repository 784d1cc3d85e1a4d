/*
 * Provides a preview presenter whose visibility state is Ready from the start, and no code here
 * ever emits another value into it.
 */
package app.velvitix.app

import app.velvitix.feature.accounting.ui.AccountingFeatureVisibility
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityPresenter
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAccountingFeatureVisibilityPresenter :
    AccountingFeatureVisibilityPresenter {
    /**
     * Ready with client packages visible and expenses hidden, so previews show one visible and one
     * hidden section.
     */
    override val accountingFeatureVisibilityState: StateFlow<AccountingFeatureVisibilityState> =
        MutableStateFlow(
            AccountingFeatureVisibilityState.Ready(
                AccountingFeatureVisibility(areClientPackagesEnabled = true, areExpensesEnabled = false)
            )
        )

    /**
     * Retry is a no-op because the state is already Ready and nothing here changes the flow.
     */
    override fun retryAccountingFeatureVisibility() = Unit
}
