/*
 * Models the conflicts screen as four exclusive states: loading, a loaded inbox snapshot, a
 * failure carrying only a message category, or login required.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.sync.execution.SyncConflictInboxSnapshot

/**
 * Состояние экрана конфликтов; сбой несёт только категорию сообщения.
 */
internal sealed interface SyncConflictsScreenState {
    data object Loading : SyncConflictsScreenState
    data class Loaded(val snapshot: SyncConflictInboxSnapshot) : SyncConflictsScreenState
    data class Failed(val message: SyncConflictsMessage) : SyncConflictsScreenState
    data object RequiresLogin : SyncConflictsScreenState
}
