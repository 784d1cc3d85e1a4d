/*
 * Exposes feature visibility as a state flow, with a method to request a retry.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.StateFlow

interface AccountingFeatureVisibilityPresenter {
    val accountingFeatureVisibilityState: StateFlow<AccountingFeatureVisibilityState>

    fun retryAccountingFeatureVisibility()
}
