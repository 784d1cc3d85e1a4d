package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.wire.SyncConflictResolution
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

/**
 * Methods return nothing. Every outcome, including dialogs and one-off messages, reaches the UI
 * through conflictsState.
 */
internal interface SyncConflictsPresenter {
    val conflictsState: StateFlow<SyncConflictsUiState>

    /** Загружает список конфликтов. */
    fun load()

    /** Запрашивает подтверждение выбранного решения конфликта. */
    fun requestResolution(conflictId: UUID, resolution: SyncConflictResolution)

    /** Закрывает диалог подтверждения. */
    fun dismissResolutionDialog()

    /** Подтверждает запрошенное решение конфликта. */
    fun confirmResolution()

    /** Снимает показанное разовое сообщение. */
    fun consumeToast(id: Long)
}
