/*
 * Exposes aggregate sync state as a StateFlow plus a manual sync trigger.
 */
package app.velvitix.feature.sync.ui

import kotlinx.coroutines.flow.StateFlow

interface SyncSurfacePresenter {
    val surfaceState: StateFlow<SyncSurfaceUiState>
    fun syncNow()
}
