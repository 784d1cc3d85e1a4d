/*
 * Pairs a client with a signed balance in minor units; positive reads as prepayment, negative as
 * debt, zero as settled.
 */
package app.velvitix.core.domain.ledger

import java.util.UUID

data class ClientLedgerBalance(
    val clientId: UUID,
    val balanceMinor: Long
) {
    val state: ClientLedgerBalanceState
        get() = when {
            balanceMinor > 0L -> ClientLedgerBalanceState.PREPAYMENT
            balanceMinor < 0L -> ClientLedgerBalanceState.DEBT
            else -> ClientLedgerBalanceState.SETTLED
        }
}
