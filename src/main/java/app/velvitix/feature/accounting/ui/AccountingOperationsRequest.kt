/*
 * Retry counter makes otherwise equal shared states distinct requests.
 */
package app.velvitix.feature.accounting.ui

internal data class AccountingOperationsRequest(
    val shared: AccountingDashboardSharedReadState,
    val retryGeneration: Long,
)
