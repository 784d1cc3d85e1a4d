/*
 * Keeps the Sync conflict screen state in one MutableStateFlow and changes it through intent
 * methods that launch work on the given scope. load fetches an inbox snapshot, publishes it as
 * Loaded and reports a badge built from it, while failures become screen states. Resolving is two
 * steps: requestResolution stores a choice for a confirmation dialog, and confirmResolution sends
 * it, shows a toast and reloads. The isResolving flag blocks loads and new requests while a
 * resolve call runs.
 */
package app.velvitix.feature.sync.ui

import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.sync.execution.SyncConflictInboxSnapshot
import app.velvitix.core.sync.transport.SyncConflictResolveResult
import app.velvitix.core.sync.transport.SyncTransportException
import app.velvitix.core.sync.trigger.SyncConflictBadge
import app.velvitix.core.sync.wire.SyncConflictResolution
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** MVI-приёмник конфликтного центра Sync. */
internal class SyncConflictsStateHolder(
    private val loadInbox: (suspend () -> SyncConflictInboxSnapshot?)?,
    private val resolve: suspend (UUID, SyncConflictResolution) -> SyncConflictResolveResult,
    private val onInboxLoaded: (SyncConflictBadge) -> Unit,
    private val coroutineScope: CoroutineScope,
) : SyncConflictsPresenter {
    /**
     * isAvailable is set once here and is false when no loader was given; load then returns at
     * once.
     */
    private val mutableState = MutableStateFlow<SyncConflictsUiState>(
        SyncConflictsUiState(isAvailable = loadInbox != null),
    )
    override val conflictsState: StateFlow<SyncConflictsUiState> = mutableState.asStateFlow()

    /**
     * Each toast takes the next id, so consumeToast can tell a newer toast from one the UI already
     * consumed.
     */
    private var nextToastId = 0L

    override fun load() {
        val loader = loadInbox ?: return
        // This also applies to the reload from confirmResolution, which is why that code clears
        // isResolving before calling load.
        if (mutableState.value.isResolving) return

        coroutineScope.launch {
            // The screen is captured before it is switched to Loading, so a busy result can put it
            // back.
            val previousScreen = mutableState.value.screen
            mutableState.update { it.copy(screen = SyncConflictsScreenState.Loading) }
            try {
                val snapshot = loader()
                // A null snapshot means the loader is busy. A LOAD_BUSY toast is shown, and the
                // screen from before this load is restored; a first load offers a retry instead.
                if (snapshot == null) {
                    val toast = toast(SyncConflictsMessage.LOAD_BUSY)
                    // For example, a previous Loaded screen is restored with the toast, while a
                    // previous Loading screen (a first or overlapping load) becomes
                    // Failed(LOAD_BUSY).
                    val screen = previousScreen.takeUnless { it == SyncConflictsScreenState.Loading }
                        ?: SyncConflictsScreenState.Failed(SyncConflictsMessage.LOAD_BUSY)
                    mutableState.update { it.copy(screen = screen, toast = toast) }
                    return@launch
                }

                mutableState.update { it.copy(screen = SyncConflictsScreenState.Loaded(snapshot)) }
                // For example, three server conflicts and two local rejections give a badge with
                // three ids and a count of two. Repeated conflict ids collapse into one entry of
                // the set.
                onInboxLoaded(
                    SyncConflictBadge(
                        openServerConflictIds = snapshot.serverConflicts
                            .map { it.id }
                            .toSet(),
                        unresolvedRejectionCount = snapshot.localRejections.size,
                    ),
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not shown as a failure
                // screen by the catch below.
                throw error
            } catch (error: Exception) {
                // A load failure replaces the screen and shows no toast.
                mutableState.update { it.copy(screen = failureScreen(error)) }
            }
        }
    }

    override fun requestResolution(conflictId: UUID, resolution: SyncConflictResolution) {
        // While a resolve call runs, new choices are ignored rather than queued.
        if (mutableState.value.isResolving) return
        mutableState.update {
            it.copy(
                pendingResolution = SyncConflictPendingResolution(
                    conflictId = conflictId,
                    resolution = resolution,
                ),
            )
        }
    }

    override fun dismissResolutionDialog() {
        mutableState.update { it.copy(pendingResolution = null) }
    }

    override fun confirmResolution() {
        // Without a pending choice (dialog dismissed or already confirmed) there is nothing to
        // send.
        val pending = mutableState.value.pendingResolution ?: return
        if (mutableState.value.isResolving) return

        coroutineScope.launch {
            // Clearing the pending choice in the same update that sets isResolving closes the
            // dialog as the call starts.
            mutableState.update { it.copy(isResolving = true, pendingResolution = null) }
            try {
                val result = resolve(pending.conflictId, pending.resolution)
                val message = when (result) {
                    is SyncConflictResolveResult.AlreadyResolved -> {
                        SyncConflictsMessage.RESOLVED_ALREADY
                    }
                    SyncConflictResolveResult.NotFound -> SyncConflictsMessage.RESOLVED_GONE
                    SyncConflictResolveResult.Resolved -> SyncConflictsMessage.RESOLVED
                }
                val toast = toast(message)
                mutableState.update { it.copy(isResolving = false, toast = toast) }
                // The reload must follow the update above, because load returns early while
                // isResolving is true.
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // After a failed resolve there is no reload: the current screen stays and only a
                // toast reports the error.
                val toast = toast(actionFailureMessage(error))
                mutableState.update { it.copy(isResolving = false, toast = toast) }
            }
        }
    }

    override fun consumeToast(id: Long) {
        // Clearing happens only when the id matches, so consuming an old toast does not remove a
        // newer one.
        mutableState.update { state ->
            if (state.toast?.id == id) state.copy(toast = null) else state
        }
    }

    private fun toast(message: SyncConflictsMessage): SyncConflictsToast =
        SyncConflictsToast(id = nextToastId++, message = message)

    /**
     * Subclass branches come before the general SyncTransportException branch, because when takes
     * the first match. An expired session becomes the RequiresLogin screen.
     */
    private fun failureScreen(failure: Exception): SyncConflictsScreenState =
        when (failure) {
            is SyncTransportException.Unauthorized -> SyncConflictsScreenState.RequiresLogin
            is SyncTransportException.Transport -> SyncConflictsScreenState.Failed(
                SyncConflictsMessage.OFFLINE,
            )
            is SyncTransportException.ContractUnsupported -> SyncConflictsScreenState.Failed(
                failure.contractUnsupportedMessage(),
            )
            is SyncTransportException -> SyncConflictsScreenState.Failed(
                SyncConflictsMessage.SERVICE_UNAVAILABLE,
            )
            is AuthSessionManagerException -> when (failure.kind) {
                AuthSessionManagerException.Kind.REQUIRES_LOGIN -> {
                    SyncConflictsScreenState.RequiresLogin
                }
                else -> SyncConflictsScreenState.Failed(SyncConflictsMessage.VAULT_UNAVAILABLE)
            }
            else -> SyncConflictsScreenState.Failed(SyncConflictsMessage.GENERIC_LOAD)
        }

    /**
     * Action failures only pick a toast message and keep the screen. For example, Unauthorized
     * gives SESSION_ENDED here but RequiresLogin in failureScreen.
     */
    private fun actionFailureMessage(failure: Exception): SyncConflictsMessage =
        when (failure) {
            is SyncTransportException.Transport -> SyncConflictsMessage.OFFLINE
            is SyncTransportException.Unauthorized -> SyncConflictsMessage.SESSION_ENDED
            is SyncTransportException.ContractUnsupported -> failure.contractUnsupportedMessage()
            is SyncTransportException -> SyncConflictsMessage.SERVICE_UNAVAILABLE
            is AuthSessionManagerException -> SyncConflictsMessage.SESSION_CHANGED
            else -> SyncConflictsMessage.GENERIC_ACTION
        }

    /**
     * SyncContractMessages.isClientOutdated decides whether the client or the server side is
     * reported as outdated.
     */
    private fun SyncTransportException.ContractUnsupported.contractUnsupportedMessage():
        SyncConflictsMessage = if (SyncContractMessages.isClientOutdated(this)) {
        SyncConflictsMessage.CLIENT_OUTDATED
    } else {
        SyncConflictsMessage.SERVER_OUTDATED
    }
}
