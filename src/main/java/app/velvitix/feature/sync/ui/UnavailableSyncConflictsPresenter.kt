/*
 * Supplies a conflicts presenter whose state never changes: a failed screen with the generic load
 * message and isAvailable false. Every action, load included, does nothing.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.wire.SyncConflictResolution

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object UnavailableSyncConflictsPresenter : SyncConflictsPresenter {
    /**
     * Nothing ever writes to this flow, so collectors only ever receive this one value.
     */
    override val conflictsState: StateFlow<SyncConflictsUiState> = MutableStateFlow(
        SyncConflictsUiState(
            screen = SyncConflictsScreenState.Failed(
                SyncConflictsMessage.GENERIC_LOAD,
            ),
            isAvailable = false,
        ),
    )

    override fun load() {
    }

    override fun requestResolution(
        conflictId: UUID,
        resolution: SyncConflictResolution,
    ) = Unit

    override fun dismissResolutionDialog() = Unit

    override fun confirmResolution() = Unit

    override fun consumeToast(id: Long) = Unit
}
