/*
 * Holds what a restored detail route needs: a correction draft, or an attempted correction or
 * reversal with its entry ids and expected balance delta.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

data class LedgerEntryDetailSavedSnapshot(
    val routeEntryId: UUID,
    val operationEntryId: UUID?,
    val action: LedgerEntrySavedAction,
    val targetEntryId: UUID,
    val expectedEffectiveBalanceDeltaMinor: Long,
    val correctedAmountMinor: Long?,
    val amountText: String,
    val hasAttemptedWrite: Boolean,
)
