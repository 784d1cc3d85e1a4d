/*
 * ViewModel for the sync conflicts screen that builds one SyncConflictsStateHolder in
 * viewModelScope and forwards its presenter calls and state flow to it. The holder gets two
 * lambdas: one that loads the conflict inbox and one that resolves a conflict. Each reads the auth
 * session on every call and throws REQUIRES_LOGIN unless the session is Authenticated. The
 * companion factory is how callers pass in the nullable dependencies.
 */
package app.velvitix.feature.sync.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.sync.execution.SyncConflictExecutor
import app.velvitix.core.sync.trigger.SyncConflictBadge
import app.velvitix.core.sync.wire.SyncConflictResolution
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

/**
 * `ViewModel`-фасад экрана **конфликтов синхронизации**: всё состояние живёт в
 * [SyncConflictsStateHolder], работающем в `viewModelScope`; сам `ViewModel` лишь
 * переживает пересоздание Activity и делегирует вызовы [SyncConflictsPresenter] в holder.
 */
internal class SyncConflictsViewModel(
    sessionManager: AuthSessionManager?,
    conflictExecutor: SyncConflictExecutor?,
    onInboxLoaded: (SyncConflictBadge) -> Unit,
) : ViewModel(), SyncConflictsPresenter {
    /**
     * Because the holder runs in viewModelScope, its coroutines are cancelled when the ViewModel
     * is cleared.
     */
    private val holder = SyncConflictsStateHolder(
        // Загрузка inbox передаётся только при наличии обеих зависимостей.
        loadInbox = if (sessionManager != null && conflictExecutor != null) {
            {
                // The auth state is read on each load instead of being captured once, so a logout
                // between loads is noticed.
                val authState = sessionManager.loadState()
                val session = (authState as? AuthSessionState.Authenticated)?.session
                    ?: throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
                // The account and device ids both come from the session that was just loaded.
                conflictExecutor.loadInbox(
                    accountId = session.accountId,
                    deviceId = session.deviceId,
                )
            }
        } else {
            // The resolve lambda below is always built. With a missing dependency, checkNotNull
            // throws IllegalStateException only when it is invoked.
            null
        },
        resolve = { conflictId, resolution ->
            val manager = checkNotNull(sessionManager)
            val authState = manager.loadState()
            val session = (authState as? AuthSessionState.Authenticated)?.session
                ?: throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
            val executor = checkNotNull(conflictExecutor)
            executor.resolve(
                accountId = session.accountId,
                deviceId = session.deviceId,
                conflictId = conflictId,
                resolution = resolution,
            )
        },
        onInboxLoaded = onInboxLoaded,
        coroutineScope = viewModelScope,
    )

    /**
     * This is the holder's own StateFlow, so the UI collects exactly what the holder updates.
     */
    override val conflictsState: StateFlow<SyncConflictsUiState> = holder.conflictsState

    override fun load() = holder.load()

    override fun requestResolution(conflictId: UUID, resolution: SyncConflictResolution) =
        holder.requestResolution(conflictId, resolution)

    override fun dismissResolutionDialog() = holder.dismissResolutionDialog()

    override fun confirmResolution() = holder.confirmResolution()

    override fun consumeToast(id: Long) = holder.consumeToast(id)

    /**
     * The factory captures the dependencies once, and every ViewModel it creates gets those same
     * instances.
     */
    companion object {
        /**
         * Фабрика: пробрасывает зависимости в конструктор `ViewModel`.
         */
        fun factory(
            sessionManager: AuthSessionManager?,
            conflictExecutor: SyncConflictExecutor?,
            onInboxLoaded: (SyncConflictBadge) -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Throws IllegalArgumentException for any requested class that
                // SyncConflictsViewModel cannot be assigned to, so the unchecked cast to T below
                // matches the requested type.
                require(modelClass.isAssignableFrom(SyncConflictsViewModel::class.java))
                return SyncConflictsViewModel(
                    sessionManager = sessionManager,
                    conflictExecutor = conflictExecutor,
                    onInboxLoaded = onInboxLoaded,
                ) as T
            }
        }
    }
}
