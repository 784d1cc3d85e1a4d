/*
 * Bundles a period's money totals, operation and appointment counts, debtors and recent operations
 * for display on the accounting dashboard.
 */
package app.velvitix.feature.accounting.domain

data class AccountingDashboardProjection(
    val period: AccountingPeriodWindow,
    val incomeMinor: Long,
    val paymentOperationCount: Int,
    val chargeMinor: Long,
    val expenseMinor: Long,
    val netMinor: Long,
    val completedAppointmentCount: Long,
    val debtMinor: Long,
    val debtClients: List<AccountingDebtClient>,
    val recentOperations: List<AccountingOperationItem>,
) {
    /**
     * At most the first five debtors in list order, recomputed on each read as a view over
     * debtClients.
     */
    val topDebtClients: List<AccountingDebtClient>
        get() = debtClients.subList(0, minOf(MAX_VISIBLE_DEBT_CLIENTS, debtClients.size))

    companion object {
        private const val MAX_VISIBLE_DEBT_CLIENTS = 5
    }
}
