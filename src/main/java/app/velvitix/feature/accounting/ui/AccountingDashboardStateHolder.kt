package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.AccountingPeriodWindow

internal fun reduceDashboardState(
    previousState: AccountingDashboardUiState,
    load: AccountingDashboardLoad,
): AccountingDashboardUiState =
    when (load) {
        is AccountingDashboardLoad.Loading -> {
            // Earlier content is reused only if it was built for this same window.
            val previous = previousState.contentFor(load.window)

            // A different period gets a plain loading state rather than stale figures from another
            // window.
            if (previous != null) {
                AccountingDashboardUiState.Refreshing(previous)
            } else {
                AccountingDashboardUiState.Loading(load.selection)
            }
        }

        is AccountingDashboardLoad.Ready -> {
            AccountingDashboardUiState.Ready(load.content)
        }

        is AccountingDashboardLoad.Refreshing -> {
            AccountingDashboardUiState.Refreshing(load.previous)
        }

        is AccountingDashboardLoad.Failed -> {
            AccountingDashboardUiState.Failed(
                selection = load.selection,
                failure = load.failure,
                previous = load.projectedPrevious ?: load.window?.let(previousState::contentFor),
            )
        }
    }

/**
 * Null unless the state's content was projected for exactly this window.
 */
private fun AccountingDashboardUiState.contentFor(
    window: AccountingPeriodWindow,
): AccountingDashboardContent? =
    contentOrNull?.takeIf { content ->
        content.projection.period == window
    }

internal fun AccountingPeriodWindow.toSelection(): AccountingDashboardSelection =
    AccountingDashboardSelection(
        period = period,
        anchorDate = anchorDate,
    )

internal val <T> AccountingDashboardSharedValueState<out T>.valueOrNull: T?
    get() = when (this) {
        // Loading is the only state without a value; Refreshing and Failed return their previous
        // value.
        AccountingDashboardSharedValueState.Loading -> null
        is AccountingDashboardSharedValueState.Refreshing -> previous
        is AccountingDashboardSharedValueState.Ready -> value
        is AccountingDashboardSharedValueState.Failed -> previous
    }

internal val AccountingDashboardSharedValueState<*>.failureOrNull: AccountingDashboardSharedReadFailure?
    get() = (this as? AccountingDashboardSharedValueState.Failed)?.failure

internal val AccountingDashboardSharedValueState<*>.isRefreshing: Boolean
    get() = this is AccountingDashboardSharedValueState.Refreshing
