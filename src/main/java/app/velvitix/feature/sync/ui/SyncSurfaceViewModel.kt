/*
 * Turns the sync coordinator's status stream into UI state for the sync surface, and passes manual
 * sync requests back to the coordinator. Each status emission is mapped to a SyncSurfaceUiState,
 * and the result is shared as a StateFlow that lives in the view model's scope.
 */
package app.velvitix.feature.sync.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.sync.trigger.SyncAutoTriggerCoordinator
import app.velvitix.core.sync.trigger.SyncErrorState

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class SyncSurfaceViewModel(
    private val coordinator: SyncAutoTriggerCoordinator,
) : ViewModel(), SyncSurfacePresenter {
    companion object {
        fun factory(coordinator: SyncAutoTriggerCoordinator): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Rejects any requested class that SyncSurfaceViewModel cannot be assigned to, so
                // the unchecked cast below runs only for this view model or one of its supertypes.
                require(modelClass.isAssignableFrom(SyncSurfaceViewModel::class.java))
                return SyncSurfaceViewModel(coordinator = coordinator) as T
            }
        }
    }

    /**
     * The error state is split into three flags compared against single enum values, so at most
     * one of requiresLogin, clientOutdated and transportFailure is true per emission, while
     * actionRequired only records whether a value is present. Until the first status arrives,
     * collectors see a default state with isAvailable true. The mapping stops 5 seconds after the
     * last collector leaves, and the last mapped state is kept.
     */
    override val surfaceState: StateFlow<SyncSurfaceUiState> = coordinator.status
        .map { status ->
            SyncSurfaceUiState(
                isAvailable = true,
                lastSuccessAt = status.lastSuccessAt,
                pendingChangeCount = status.pendingChangeCount,
                isRunning = status.isRunning,
                requiresLogin = status.errorState == SyncErrorState.REQUIRES_LOGIN,
                clientOutdated = status.errorState == SyncErrorState.CLIENT_OUTDATED,
                transportFailure = status.errorState == SyncErrorState.TRANSPORT,
                actionRequired = status.actionRequired != null,
                attentionRequired = status.attentionRequired,
                conflictBadgeCount = status.conflictBadgeCount,
            )
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000L),
            SyncSurfaceUiState(isAvailable = true),
        )

    /**
     * The coordinator does the work, and this view model keeps no running state, so progress shows
     * only through later status emissions.
     */
    override fun syncNow() {
        coordinator.runManually()
    }
}
