/*
 * Sums dashboard money figures in minor units with overflow checks. The four add methods all share
 * one update path. The first overflow marks the accumulator invalid, and from then on every add
 * returns false and resultOrNull returns null. resultOrNull derives net from income and expense,
 * which can itself overflow.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.CheckedArithmetic

internal class AccountingDashboardMoneyAccumulator {
    private var incomeMinor = 0L
    private var chargeMinor = 0L
    private var expenseMinor = 0L
    private var debtMinor = 0L
    private var isValid = true

    fun addIncome(contributionMinor: Long): Boolean =
        update(
            current = incomeMinor,
            contribution = contributionMinor,
            setter = { incomeMinor = it },
        )

    fun addCharge(contributionMinor: Long): Boolean =
        update(
            current = chargeMinor,
            contribution = contributionMinor,
            setter = { chargeMinor = it },
        )

    fun addExpense(contributionMinor: Long): Boolean =
        update(
            current = expenseMinor,
            contribution = contributionMinor,
            setter = { expenseMinor = it },
        )

    fun addDebt(contributionMinor: Long): Boolean =
        update(
            current = debtMinor,
            contribution = contributionMinor,
            setter = { debtMinor = it },
        )

    /**
     * Net uses only income and expense; charge and debt are reported but not subtracted. Example:
     * income 5000 and expense 7000 give net -2000.
     */
    fun resultOrNull(): AccountingDashboardMoneyTotals? {
        if (!isValid) return null
        // A net overflow returns null here without clearing isValid, so the running sums stay
        // usable.
        val net = CheckedArithmetic.subtractOrNull(incomeMinor, expenseMinor) ?: return null
        return AccountingDashboardMoneyTotals(
            incomeMinor = incomeMinor,
            chargeMinor = chargeMinor,
            expenseMinor = expenseMinor,
            netMinor = net,
            debtMinor = debtMinor,
        )
    }

    // Once an addition overflows, the accumulator stays invalid and rejects further updates.
    private inline fun update(
        current: Long,
        contribution: Long,
        setter: (Long) -> Unit,
    ): Boolean {
        if (!isValid) return false
        val updated = CheckedArithmetic.addOrNull(current, contribution)
        if (updated == null) {
            isValid = false
            return false
        }
        // The field is written only after a successful add, so it keeps its last in-range value
        // when an add overflows.
        setter(updated)
        return true
    }
}
