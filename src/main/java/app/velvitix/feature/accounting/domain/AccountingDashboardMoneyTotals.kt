/*
 * Holds the sums produced by the accumulator, with net already derived.
 */
package app.velvitix.feature.accounting.domain

internal data class AccountingDashboardMoneyTotals(
    val incomeMinor: Long,
    val chargeMinor: Long,
    val expenseMinor: Long,
    val netMinor: Long,
    val debtMinor: Long,
)
