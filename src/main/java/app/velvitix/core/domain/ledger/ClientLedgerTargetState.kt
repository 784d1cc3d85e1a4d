/*
 * Pairs a target entry with its effective balance delta and optional active reversal.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.model.ClientLedgerEntry

data class ClientLedgerTargetState(
    val target: ClientLedgerEntry,
    val effectiveBalanceDeltaMinor: Long,
    val activeReversal: ClientLedgerEntry?
)
