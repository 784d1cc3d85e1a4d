/*
 * Models the action state of a client detail screen as a closed set of phases: idle, archive
 * confirmation, a mutation running or failed, and a refresh awaited or failed after a committed
 * change. Every phase except Idle blocks actions and yields a client id.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.domain.model.Client
import java.util.UUID

sealed interface ClientDetailActionUiState {
    data object Idle : ClientDetailActionUiState

    data class ArchiveConfirmation(
        val clientId: UUID,
    ) : ClientDetailActionUiState

    data class Mutating(
        val clientId: UUID,
        val mutation: ClientDetailMutation,
    ) : ClientDetailActionUiState

    data class MutationFailed(
        val clientId: UUID,
        val mutation: ClientDetailMutation,
    ) : ClientDetailActionUiState

    /**
     * After a commit, these phases hold the whole Client, and clientIdOrNull reads its id.
     */
    data class AwaitingRefresh(
        val committedClient: Client,
        val mutation: ClientDetailMutation,
    ) : ClientDetailActionUiState

    data class RefreshFailed(
        val committedClient: Client,
        val mutation: ClientDetailMutation,
    ) : ClientDetailActionUiState

    /**
     * True for every phase except Idle, so a MutationFailed state still blocks actions.
     */
    val blocksActions: Boolean
        get() = this !is Idle

    val clientIdOrNull: UUID?
        get() = when (this) {
            Idle -> null
            is ArchiveConfirmation -> clientId
            is Mutating -> clientId
            is MutationFailed -> clientId
            is AwaitingRefresh -> committedClient.id
            is RefreshFailed -> committedClient.id
        }
}
