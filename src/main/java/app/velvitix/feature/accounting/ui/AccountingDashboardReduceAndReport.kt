/*
 * Wraps the holder's reduceAndReport as a callable, so each load updates the UI state and logs a
 * new failure.
 */
package app.velvitix.feature.accounting.ui

internal class AccountingDashboardReduceAndReport(
    private val holder: AccountingDashboardStateHolder,
) {
    suspend operator fun invoke(
        state: AccountingDashboardUiState,
        load: AccountingDashboardLoad,
    ): AccountingDashboardUiState =
        holder.reduceAndReport(state, load)
}
