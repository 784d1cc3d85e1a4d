/*
 * Bundles batch, account and device ids with a base cursor string.
 */
package app.velvitix.core.sync

import java.util.UUID

data class SyncCatchUpTicket(
    val batchId: UUID,
    val accountId: UUID,
    val deviceId: UUID,
    val baseCursor: String,
)
