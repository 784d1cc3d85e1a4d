/*
 * Marking recovery yields either the recovering batch's id or store-unavailable.
 */
package app.velvitix.core.sync

import java.util.UUID

sealed interface SyncMarkRecoveringResult {
    data class Recovering(
        val batchId: UUID,
    ) : SyncMarkRecoveringResult

    data object StoreUnavailable : SyncMarkRecoveringResult
}
