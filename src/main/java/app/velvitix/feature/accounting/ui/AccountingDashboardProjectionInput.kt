/*
 * Pairs the dashboard query state with the shared read state.
 */
package app.velvitix.feature.accounting.ui

internal data class AccountingDashboardProjectionInput(
    val query: AccountingDashboardQueryState,
    val shared: AccountingDashboardSharedReadState,
)
