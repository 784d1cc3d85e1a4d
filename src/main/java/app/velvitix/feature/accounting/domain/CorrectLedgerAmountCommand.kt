/*
 * Asks to correct a target entry's amount, given the effective delta it is expected to hold now.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

data class CorrectLedgerAmountCommand(
    val entryId: UUID,
    val targetEntryId: UUID,
    val expectedEffectiveBalanceDeltaMinor: Long,
    val correctedAmountMinor: Long,
)
