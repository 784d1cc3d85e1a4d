/*
 * Holds the persisted fields needed to resume a detail session: reversal ledger id, write-attempt
 * flag and editor draft.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

internal data class ClientPackageDetailSavedSnapshot(
    val packageId: UUID,
    val reversalEntryId: UUID,
    val hasAttemptedWrite: Boolean,
    val priorUsedUnitsDraft: Int? = null,
)
