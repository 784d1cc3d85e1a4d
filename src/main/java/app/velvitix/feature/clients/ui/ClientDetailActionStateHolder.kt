/*
 * Handles archive and restore for the one client whose detail screen is active, runs each mutation
 * in a single coroutine job, then waits on the detail state flow until a refreshed client shows
 * the committed change or a failure arrives. Calls to activate or deactivate that change the
 * active client bump a session counter and reset the state to Idle. Each launched coroutine
 * captures that counter and the client id, and drops its result if either has changed. Archive
 * passes through ArchiveConfirmation before Mutating, while restore goes straight from Idle to
 * Mutating. After a commit the state is AwaitingRefresh until it becomes Idle or RefreshFailed; a
 * mutation that does not commit ends in MutationFailed, which dismissMutationFailure clears.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.data.ClientMutationRejection
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Runs archive and restore actions for the client-detail screen and tracks the refresh that follows,
 * without sharing UI state between client-detail sessions.
 */
class ClientDetailActionStateHolder(
    private val detailState: StateFlow<ClientDetailUiState>,
    private val archiveClient: suspend (UUID) -> VelvitixTransactionResult<Client, ClientMutationRejection>,
    private val restoreClient: suspend (UUID) -> VelvitixTransactionResult<Client, ClientMutationRejection>,
    private val retryDetailRead: suspend () -> ClientDetailRetryResult,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Only this class writes the action state, and each entry point checks it so that one action
     * runs at a time.
     */
    private val mutableState = MutableStateFlow<ClientDetailActionUiState>(ClientDetailActionUiState.Idle)
    val state: StateFlow<ClientDetailActionUiState> = mutableState.asStateFlow()

    /**
     * When this is null, readyClient and isCurrentSession reject every id, so no action can start
     * and no late result can land.
     */
    private var activeClientId: UUID? = null
    /**
     * The counter is bumped each time the active client changes; incrementExact throws on overflow
     * rather than wrapping back to an old session value.
     */
    private var sessionId = 0L
    private var actionJob: Job? = null

    fun activate(clientId: UUID) {
        // Activating the same client again does nothing, so an in-flight mutation and its state
        // survive a repeated call.
        if (activeClientId == clientId) return
        actionJob?.cancel()
        actionJob = null
        // Cancelling the job is not enough on its own, because a coroutine may already be past its
        // suspension point; the new session number makes it fail isCurrentSession and discard its
        // write.
        sessionId = Math.incrementExact(sessionId)
        activeClientId = clientId
        mutableState.value = ClientDetailActionUiState.Idle
    }

    fun deactivate(clientId: UUID) {
        // A call naming a client that is no longer active is ignored, so a late call from a closed
        // screen cannot reset the current one.
        if (activeClientId != clientId) return
        actionJob?.cancel()
        actionJob = null
        sessionId = Math.incrementExact(sessionId)
        activeClientId = null
        mutableState.value = ClientDetailActionUiState.Idle
    }

    fun requestArchive(clientId: UUID) {
        // The request is accepted only from Idle with no running job, with the detail Ready for
        // this same client, and only if that client is not yet archived.
        if (mutableState.value !is ClientDetailActionUiState.Idle || actionJob?.isActive == true) return
        val client = readyClient(clientId) ?: return
        if (client.archivedAt == null) {
            mutableState.value = ClientDetailActionUiState.ArchiveConfirmation(clientId)
        }
    }

    fun dismissArchiveConfirmation() {
        if (mutableState.value is ClientDetailActionUiState.ArchiveConfirmation) {
            mutableState.value = ClientDetailActionUiState.Idle
        }
    }

    /**
     * The detail is checked again because it may have reloaded or changed while the dialog was
     * open; startMutation then rechecks the active id and the job.
     */
    fun confirmArchive() {
        (mutableState.value as? ClientDetailActionUiState.ArchiveConfirmation)
            ?.takeIf { confirmation ->
                val client = readyClient(confirmation.clientId)
                client != null && client.archivedAt == null
            }
            ?.let { confirmation ->
                startMutation(confirmation.clientId, ClientDetailMutation.ARCHIVE)
            }
    }

    /**
     * Restore has no confirmation step and runs only for a client that is already archived.
     */
    fun restore(clientId: UUID) {
        if (mutableState.value !is ClientDetailActionUiState.Idle || actionJob?.isActive == true) return
        val client = readyClient(clientId) ?: return
        if (client.archivedAt != null) {
            startMutation(clientId, ClientDetailMutation.RESTORE)
        }
    }

    fun dismissMutationFailure() {
        if (mutableState.value is ClientDetailActionUiState.MutationFailed) {
            mutableState.value = ClientDetailActionUiState.Idle
        }
    }

    /**
     * This works only from RefreshFailed, for the client that is still active. It re-reads the
     * detail and returns to Idle if that read confirms the mutation. Otherwise it keeps waiting on
     * detailState, and a NotFound or Failed read restores RefreshFailed.
     */
    fun retryRefresh() {
        val failure = mutableState.value as? ClientDetailActionUiState.RefreshFailed ?: return
        if (activeClientId != failure.committedClient.id || actionJob?.isActive == true) return
        val session = sessionId
        mutableState.value = ClientDetailActionUiState.AwaitingRefresh(
            committedClient = failure.committedClient,
            mutation = failure.mutation,
        )
        actionJob = coroutineScope.launch {
            when (val result = retryDetailRead()) {
                is ClientDetailRetryResult.Ready -> {
                    if (!isCurrentSession(session, failure.committedClient.id)) return@launch
                    if (result.content.client.confirmsRefreshOf(
                            committedClient = failure.committedClient,
                            mutation = failure.mutation,
                        )
                    ) {
                        mutableState.value = ClientDetailActionUiState.Idle
                    } else {
                        awaitCommittedClient(session, failure.committedClient, failure.mutation)
                    }
                }
                ClientDetailRetryResult.NotFound,
                ClientDetailRetryResult.Failed,
                -> {
                    if (isCurrentSession(session, failure.committedClient.id)) {
                        mutableState.value = ClientDetailActionUiState.RefreshFailed(
                            committedClient = failure.committedClient,
                            mutation = failure.mutation,
                        )
                    }
                }
            }
        }
    }

    private fun startMutation(clientId: UUID, mutation: ClientDetailMutation) {
        if (activeClientId != clientId || actionJob?.isActive == true) return
        val session = sessionId
        mutableState.value = ClientDetailActionUiState.Mutating(
            clientId = clientId,
            mutation = mutation,
        )
        actionJob = coroutineScope.launch {
            val result = when (mutation) {
                ClientDetailMutation.ARCHIVE -> archiveClient(clientId)
                ClientDetailMutation.RESTORE -> restoreClient(clientId)
            }
            // If the session changed during the suspending call, activate or deactivate has
            // already reset the state, so the result must not overwrite it.
            if (!isCurrentSession(session, clientId)) return@launch

            when (result) {
                is VelvitixTransactionResult.Committed -> {
                    mutableState.value = ClientDetailActionUiState.AwaitingRefresh(
                        committedClient = result.value,
                        mutation = mutation,
                    )
                    awaitCommittedClient(session, result.value, mutation)
                }
                is VelvitixTransactionResult.Failed,
                is VelvitixTransactionResult.Rejected,
                -> {
                    // Failed and Rejected both map to MutationFailed, and the rejection detail is
                    // not kept.
                    mutableState.value = ClientDetailActionUiState.MutationFailed(
                        clientId = clientId,
                        mutation = mutation,
                    )
                }
            }
        }
    }

    private suspend fun awaitCommittedClient(
        session: Long,
        committedClient: Client,
        mutation: ClientDetailMutation,
    ) {
        // This suspends until a Ready state whose client confirms the mutation, or a Failed or
        // NotFound state for this client id. It skips Loading, Refreshing, Inactive and stale
        // Ready states, including a Ready state for another id, since confirmsRefreshOf rejects a
        // mismatched id.
        val terminal = detailState.first { state ->
            when (state) {
                is ClientDetailUiState.Ready -> state.content.client.confirmsRefreshOf(
                    committedClient = committedClient,
                    mutation = mutation,
                )
                is ClientDetailUiState.Failed -> state.clientId == committedClient.id
                is ClientDetailUiState.NotFound -> state.clientId == committedClient.id
                ClientDetailUiState.Inactive,
                is ClientDetailUiState.Loading,
                is ClientDetailUiState.Refreshing,
                -> false
            }
        }
        if (!isCurrentSession(session, committedClient.id)) return
        // Only a confirming Ready state returns to Idle; Failed or NotFound becomes RefreshFailed
        // so that retryRefresh can be offered.
        mutableState.value = when {
            terminal is ClientDetailUiState.Ready &&
                terminal.content.client.confirmsRefreshOf(committedClient, mutation) -> {
                ClientDetailActionUiState.Idle
            }
            else -> ClientDetailActionUiState.RefreshFailed(
                committedClient = committedClient,
                mutation = mutation,
            )
        }
    }

    /**
     * The result is null unless the id is active and the detail is Ready for that same id.
     */
    private fun readyClient(clientId: UUID): Client? {
        if (activeClientId != clientId) return null
        return (detailState.value as? ClientDetailUiState.Ready)
            ?.content
            ?.client
            ?.takeIf { client -> client.id == clientId }
    }

    private fun isCurrentSession(session: Long, clientId: UUID): Boolean {
        return sessionId == session && activeClientId == clientId
    }
}

// True when this (refreshed) client is at least as new as the committed one and shows the mutation's effect.
internal fun Client.confirmsRefreshOf(
    committedClient: Client,
    mutation: ClientDetailMutation,
): Boolean {
    // A refresh whose updatedAt is older than the committed client's was read before the commit
    // and cannot confirm it.
    if (id != committedClient.id || updatedAt < committedClient.updatedAt) {
        return false
    }
    return when (mutation) {
        ClientDetailMutation.ARCHIVE -> {
            // Both clients must carry archivedAt, and the refreshed one must be no earlier; for
            // example, committed t and refreshed t gives true, while refreshed null gives false.
            val committedArchivedAt = committedClient.archivedAt ?: return false
            val refreshedArchivedAt = archivedAt ?: return false
            refreshedArchivedAt >= committedArchivedAt
        }
        // Restore is confirmed once archivedAt is cleared.
        ClientDetailMutation.RESTORE -> archivedAt == null
    }
}
