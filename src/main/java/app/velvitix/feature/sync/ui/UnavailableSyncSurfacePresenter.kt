/*
 * Supplies a surface presenter whose state stays at the default SyncSurfaceUiState and whose
 * syncNow() does nothing.
 */
package app.velvitix.feature.sync.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object UnavailableSyncSurfacePresenter : SyncSurfacePresenter {
    override val surfaceState: StateFlow<SyncSurfaceUiState> = MutableStateFlow(
        SyncSurfaceUiState(),
    )

    override fun syncNow() = Unit
}
