package app.velvitix.feature.accounting.ui

private fun reduceAccountingOperationsState(
    previousState: AccountingOperationsUiState,
    load: AccountingOperationsLoad,
): AccountingOperationsUiState = when (load) {
    // A new load keeps existing content visible as Refreshing. Only a load with no prior content
    // shows plain Loading.
    AccountingOperationsLoad.Loading -> previousState.contentOrNull
        ?.let(AccountingOperationsUiState::Refreshing)
        ?: AccountingOperationsUiState.Loading
    is AccountingOperationsLoad.Ready -> AccountingOperationsUiState.Ready(load.content)
    is AccountingOperationsLoad.Refreshing -> AccountingOperationsUiState.Refreshing(load.previous)
    is AccountingOperationsLoad.Failed -> AccountingOperationsUiState.Failed(
        load.failure,
        load.projectedPrevious ?: previousState.contentOrNull,
    )
}

private val AccountingDashboardSharedValueState<*>.isRefreshing: Boolean
    get() = when (this) {
        AccountingDashboardSharedValueState.Loading,
        is AccountingDashboardSharedValueState.Ready,
        is AccountingDashboardSharedValueState.Failed,
        -> false
        is AccountingDashboardSharedValueState.Refreshing -> true
    }

/**
 * Refreshing and Failed still yield their previous value, so stale data stays usable during a
 * reload or after an error.
 */
private val <T> AccountingDashboardSharedValueState<out T>.valueOrNull: T?
    get() = when (this) {
        AccountingDashboardSharedValueState.Loading -> null
        is AccountingDashboardSharedValueState.Ready -> value
        is AccountingDashboardSharedValueState.Refreshing -> previous
        is AccountingDashboardSharedValueState.Failed -> previous
    }

/**
 * Only Failed carries a failure. Every other state yields null.
 */
private val AccountingDashboardSharedValueState<*>.failureOrNull: AccountingDashboardSharedReadFailure?
    get() = (this as? AccountingDashboardSharedValueState.Failed)?.failure
