/*
 * Immutable state of the sync conflicts screen. Conflict lookup and local rejections read only a
 * Loaded screen's snapshot, so in any other screen state they give null or an empty list.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.execution.SyncRejectedChangeSnapshot
import app.velvitix.core.sync.wire.SyncWireOpenConflict
import java.util.UUID

internal data class SyncConflictsUiState(
    val screen: SyncConflictsScreenState = SyncConflictsScreenState.Loading,
    val isResolving: Boolean = false,
    val toast: SyncConflictsToast? = null,
    val pendingResolution: SyncConflictPendingResolution? = null,
    val isAvailable: Boolean = true,
) {
    /**
     * Linear search that returns the first server conflict whose id matches, or null when nothing
     * matches.
     */
    fun conflict(conflictId: UUID): SyncWireOpenConflict? =
        (screen as? SyncConflictsScreenState.Loaded)?.snapshot?.serverConflicts?.firstOrNull { conflict ->
            conflict.id == conflictId
        }

    val localRejections: List<SyncRejectedChangeSnapshot>
        get() = (screen as? SyncConflictsScreenState.Loaded)?.snapshot?.localRejections.orEmpty()
}
