/*
 * Lists every state a client detail view can be in, from inactive and loading by id through ready
 * or refreshing content to not found or failed.
 */
package app.velvitix.app.environment

import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.ui.ClientDetailFailure
import java.util.UUID

internal sealed interface ClientDetailStateUpdate {
    data object Inactive : ClientDetailStateUpdate
    data class Loading(val clientId: UUID) : ClientDetailStateUpdate
    data class Ready(val content: ClientDetailProjection) : ClientDetailStateUpdate
    data class Refreshing(val content: ClientDetailProjection) : ClientDetailStateUpdate
    data class NotFound(val clientId: UUID) : ClientDetailStateUpdate
    /**
     * A failure that keeps the projection shown before, so content stays on screen next to the
     * error.
     */
    data class ContentFailed(
        val content: ClientDetailProjection,
        val failure: ClientDetailFailure,
        val logDescription: String
    ) : ClientDetailStateUpdate
    /**
     * A failure with only the client id, for when no projection was loaded.
     */
    data class Failed(
        val clientId: UUID,
        val failure: ClientDetailFailure,
        val logDescription: String
    ) : ClientDetailStateUpdate
}
