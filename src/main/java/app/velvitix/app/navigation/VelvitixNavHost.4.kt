package app.velvitix.app.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import app.velvitix.R
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.accounting.ui.AccountingDashboardDestination
import app.velvitix.feature.accounting.ui.AccountingDashboardPresenter
import app.velvitix.feature.accounting.ui.AccountingFeatureVisibilityState
import app.velvitix.feature.accounting.ui.AccountingOperationsDestination
import app.velvitix.feature.accounting.ui.AccountingOperationsPresenter
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewDestination
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewPresenter
import app.velvitix.feature.packages.ui.ClientPackagesPresenter

internal fun EntryProviderScope<NavKey>.accountingDashboardEntry(
    presenter: AccountingDashboardPresenter,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingRoute> {
        // The value is read once per composition and passed down. Click handlers below read the
        // State again so they always see the latest value.
        val visibilityState = accountingVisibilityState(accountingVisibilityState)
        AccountingDashboardDestination(
            presenter = presenter,
            accountingVisibilityState = visibilityState,
            onRetryVisibility = retryAccountingVisibility,
            onOpenClient = remember(navigator) {
                { clientId ->
                    navigator.navigate(NewPaymentForClientRoute(clientId = clientId.toString()))
                }
            },
            onOpenEntry = remember(navigator) {
                { entryId -> navigator.navigate(LedgerEntryDetailRoute(entryId.toString())) }
            },
            onOpenExpense = remember(navigator) {
                { expenseId -> navigator.navigate(ExpenseDetailRoute(expenseId.toString())) }
            },
            onViewAllIncome = remember(navigator) {
                {
                    navigator.navigate(
                        AccountingOperationsRoute,
                    )
                }
            },
            onOpenPackages = remember(accountingVisibilityState, navigator) {
                {
                    // The gate is checked when the click happens, not when the lambda is built.
                    // The remembered lambda holds the State object itself, so a click after
                    // packages were switched off does nothing.
                    navigateToPackagesIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onNewPayment = remember(navigator) { { navigator.navigate(NewPaymentRoute) } },
            onNewExpense = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewExpenseIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onNewPackage = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewPackageIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
        )
    }
}

/**
 * When packages are not allowed this does nothing, so the click is silently ignored.
 */
private fun navigateToPackagesIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
) {
    if (accountingVisibilityState(accountingVisibilityState).canUsePackages) {
        navigator.navigate(AccountingPackagesRoute)
    }
}

private fun navigateToNewExpenseIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
) {
    if (accountingVisibilityState(accountingVisibilityState).canUseExpenses) {
        navigator.navigate(NewExpenseRoute)
    }
}

private fun navigateToNewPackageIfAllowed(
    navigator: VelvitixNavigator,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
) {
    // New packages use the same gate as the packages list: feature actions must be enabled and
    // client packages turned on. A null visibility counts as not allowed.
    if (accountingVisibilityState(accountingVisibilityState).canUsePackages) {
        navigator.navigate(NewPackageRoute)
    }
}

internal fun EntryProviderScope<NavKey>.accountingOperationsEntry(
    presenter: AccountingOperationsPresenter,
    zoneIdProvider: ZoneIdProvider,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingOperationsRoute> {
        val visibilityState = accountingVisibilityState(accountingVisibilityState)
        AccountingOperationsDestination(
            presenter = presenter,
            zoneIdProvider = zoneIdProvider,
            accountingVisibilityState = visibilityState,
            onRetryVisibility = retryAccountingVisibility,
            onBack = remember(navigator) { { navigator.goBack() } },
            onNewPayment = remember(navigator) { { navigator.navigate(NewPaymentRoute) } },
            onNewExpense = remember(accountingVisibilityState, navigator) {
                {
                    navigateToNewExpenseIfAllowed(
                        navigator = navigator,
                        accountingVisibilityState = accountingVisibilityState,
                    )
                }
            },
            onOpenEntry = remember(navigator) {
                { entryId -> navigator.navigate(LedgerEntryDetailRoute(entryId.toString())) }
            },
            onOpenExpense = remember(navigator) {
                { expenseId -> navigator.navigate(ExpenseDetailRoute(expenseId.toString())) }
            },
        )
    }
}

internal fun EntryProviderScope<NavKey>.accountingPackagesEntry(
    presenter: ClientPackagesPresenter,
    accountingVisibilityState: State<out AccountingFeatureVisibilityState>,
    retryAccountingVisibility: () -> Unit,
    navigator: VelvitixNavigator,
) {
    entry<AccountingPackagesRoute> {
        // The route can be entered directly, so access is rechecked here. PENDING waits with a
        // retry action, DISMISS leaves, and only ALLOWED shows the overview.
        when (accountingVisibilityState(accountingVisibilityState).routeAccess(AccountingOptionalFeature.PACKAGES)) {
            AccountingOptionalRouteAccess.ALLOWED -> {
                AccountingPackagesOverviewDestination(
                    presenter = presenter as AccountingPackagesOverviewPresenter,
                    onBack = remember(navigator) { { navigator.goBack() } },
                    onNewPackage = remember(accountingVisibilityState, navigator) {
                        {
                            navigateToNewPackageIfAllowed(
                                navigator = navigator,
                                accountingVisibilityState = accountingVisibilityState,
                            )
                        }
                    },
                    onOpenPackage = remember(navigator) {
                        { packageId ->
                            navigator.navigate(ClientPackageDetailRoute(packageId.toString()))
                        }
                    },
                )
            }
            // Title, message and retry label all come from the current visibility state, so
            // retrying can move this entry to ALLOWED on the next recomposition.
            AccountingOptionalRouteAccess.PENDING -> PendingClientDestination(
                title = R.string.accounting_packages_title,
                onBack = remember(navigator) { { navigator.goBack() } },
                message = accountingVisibilityState(accountingVisibilityState).pendingMessageRes,
                actionLabel = accountingVisibilityState(accountingVisibilityState).retryActionRes,
                onAction = accountingVisibilityState(accountingVisibilityState).retryAction(retryAccountingVisibility),
            )
            AccountingOptionalRouteAccess.DISMISS -> {
                // The packages screen is not available: leave it right away.
                LaunchedEffect(Unit) { navigator.goBack() }
                // A placeholder is drawn while the back navigation is pending, so the entry never
                // renders empty.
                PendingClientDestination(
                    title = R.string.accounting_packages_title,
                    onBack = remember(navigator) { { navigator.goBack() } },
                    message = R.string.accounting_loading,
                    actionLabel = null,
                    onAction = null,
                )
            }
        }
    }
}

// Package actions need enabled feature actions and client packages turned on.
private val AccountingFeatureVisibilityState.canUsePackages: Boolean
    get() = featureActionsEnabled && visibilityOrNull?.areClientPackagesEnabled == true
