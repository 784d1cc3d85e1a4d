/*
 * Projected operations with the shared read's failure and refresh flags, passed into context
 * lookup.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingOperationItem

internal data class AccountingOperationsProjectionLoad(
    val operations: List<AccountingOperationItem>,
    val sharedFailure: AccountingDashboardSharedReadFailure?,
    val isRefreshing: Boolean,
)
