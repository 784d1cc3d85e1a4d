package app.velvitix.feature.packages.domain

import java.util.UUID

/**
 * Command to cancel the sale of a client package.
 *
 * @property packageId Package whose sale is cancelled.
 * @property reversalEntryId Identity of the reversal entry.
 */
data class CancelClientPackageSaleCommand(
    val packageId: UUID,
    val reversalEntryId: UUID,
)
