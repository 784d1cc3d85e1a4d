/*
 * Keeps a running total in minor units through checked addition; valueOrNull gives null once an
 * addition has overflowed or the total equals Long.MIN_VALUE.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.CheckedArithmetic

class CheckedLedgerAmount {
    private var amountMinor = 0L
    private var overflowed = false

    val currentAmountMinor: Long
        get() = amountMinor

    val isValid: Boolean
        get() = !overflowed && amountMinor != Long.MIN_VALUE

    val hasArithmeticOverflow: Boolean
        get() = overflowed

    val valueOrNull: Long?
        get() = amountMinor.takeIf { isValid }

    fun add(contributionMinor: Long) {
        // Overflow is sticky: after it, the total stays at its last good value.
        if (overflowed) return
        val next = CheckedArithmetic.addOrNull(amountMinor, contributionMinor)
        if (next == null) {
            overflowed = true
        } else {
            amountMinor = next
        }
    }
}
