/*
 * Pairs a client ledger entry with how the mutation ended.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.ClientLedgerEntry

data class ClientLedgerMutationCommit(
    val entry: ClientLedgerEntry,
    val outcome: ClientLedgerMutationOutcome,
)
