/*
 * Bundles one query state with the shared read state into a single projection input.
 */
package app.velvitix.feature.accounting.ui

internal fun windowProjectionInput(
    state: AccountingDashboardQueryState,
    sharedState: AccountingDashboardSharedReadState,
): AccountingDashboardProjectionInput =
    AccountingDashboardProjectionInput(
        query = state,
        shared = sharedState,
    )
