/*
 * Derives payment status from an appointment's balance; an overflow flag or a Long.MIN_VALUE
 * balance marks it invalid.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic

data class AppointmentPaymentSummary(
    val hasCharge: Boolean,
    val balanceMinor: Long,
    private val hasArithmeticOverflow: Boolean
) {
    val isValid: Boolean
        get() = !hasArithmeticOverflow && balanceMinor != Long.MIN_VALUE

    val outstandingAmountMinor: Long?
        get() = if (!isValid) {
            null
        } else if (balanceMinor < 0L) {
            // A balance of -1500 yields 1500 owed; zero or positive means nothing owed.
            CheckedArithmetic.negateOrNull(balanceMinor)
        } else {
            0L
        }

    val isFullyPaid: Boolean
        get() = isValid && hasCharge && balanceMinor >= 0L
}
