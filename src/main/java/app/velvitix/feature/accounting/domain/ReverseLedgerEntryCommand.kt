/*
 * Names the ledger entry to reverse, the id for the new entry and the expected balance change.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

data class ReverseLedgerEntryCommand(
    val entryId: UUID,
    val targetEntryId: UUID,
    val expectedEffectiveBalanceDeltaMinor: Long,
    val note: String? = null,
)
