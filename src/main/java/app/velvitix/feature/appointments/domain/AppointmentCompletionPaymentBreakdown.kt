/*
 * Computes how an appointment price in minor units is charged against a local balance, splitting
 * the result into prepayment used, amount still owed and prepayment left over. calculate returns
 * either the breakdown or a payment failure.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.CheckedArithmetic

/** Immutable completion money breakdown. */
data class AppointmentCompletionPaymentBreakdown(
    val priceMinor: Long,
    val sourceLocalBalanceMinor: Long,
    val linkedPrepaymentMinor: Long,
    val sourceLocalBalanceAfterChargeMinor: Long,
    val outstandingMinor: Long,
    val remainingPrepaymentMinor: Long,
) {
    companion object {
        fun calculate(
            priceMinor: Long,
            sourceLocalBalanceMinor: Long,
        ): AppointmentCompletionRuleResult<
            AppointmentCompletionPaymentBreakdown,
            AppointmentCompletionPaymentFailure
            > {
            // The price must be positive and at most 10,000,000,000 minor units, so zero is
            // rejected.
            if (priceMinor !in 1L..10_000_000_000L) {
                return rejected(AppointmentCompletionPaymentFailure.INVALID_PRICE)
            }
            val balanceAfterCharge = CheckedArithmetic
                .subtractOrNull(sourceLocalBalanceMinor, priceMinor)
                ?: return rejected(AppointmentCompletionPaymentFailure.ARITHMETIC_OVERFLOW)
            // Example: balance 300 and price 1000 give -700 after charge, outstanding 700 and
            // remaining prepayment 0. Balance 1500 gives 500 after charge, outstanding 0 and
            // remaining 500.
            val outstanding = if (balanceAfterCharge < 0L) {
                CheckedArithmetic.negateOrNull(balanceAfterCharge)
                    ?: return rejected(AppointmentCompletionPaymentFailure.ARITHMETIC_OVERFLOW)
            } else {
                0L
            }
            // A negative starting balance counts as no linked prepayment, while its debt still
            // adds to outstanding: balance -200 with price 1000 gives outstanding 1200.
            return AppointmentCompletionRuleResult.Success(
                AppointmentCompletionPaymentBreakdown(
                    priceMinor = priceMinor,
                    sourceLocalBalanceMinor = sourceLocalBalanceMinor,
                    linkedPrepaymentMinor = sourceLocalBalanceMinor.coerceAtLeast(0L),
                    sourceLocalBalanceAfterChargeMinor = balanceAfterCharge,
                    outstandingMinor = outstanding,
                    remainingPrepaymentMinor = balanceAfterCharge.coerceAtLeast(0L),
                ),
            )
        }
    }
}
