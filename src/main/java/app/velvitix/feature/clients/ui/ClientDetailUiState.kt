/*
 * Models the states of the client detail screen. contentOrNull exposes a projection whenever one
 * is held, while actionsEnabled allows actions only in Ready.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientDetailProjection
import java.util.UUID

sealed interface ClientDetailUiState {
    val contentOrNull: ClientDetailProjection?

    val actionsEnabled: Boolean get() = this is Ready

    data object Inactive : ClientDetailUiState {
        override val contentOrNull: ClientDetailProjection? = null
    }

    data class Loading(val clientId: UUID) : ClientDetailUiState {
        override val contentOrNull: ClientDetailProjection? = null
    }

    data class Ready(val content: ClientDetailProjection) : ClientDetailUiState {
        override val contentOrNull: ClientDetailProjection = content
    }

    /**
     * Keeps the earlier projection on screen during a reload, but actions stay disabled because
     * the state is not Ready.
     */
    data class Refreshing(val previous: ClientDetailProjection) : ClientDetailUiState {
        override val contentOrNull: ClientDetailProjection = previous
    }

    data class Failed(
        val clientId: UUID,
        val failure: ClientDetailFailure,
        val previous: ClientDetailProjection?,
    ) : ClientDetailUiState {
        /**
         * previous may be null, and then this state shows no content.
         */
        override val contentOrNull: ClientDetailProjection? = previous
    }

    data class NotFound(val clientId: UUID) : ClientDetailUiState {
        override val contentOrNull: ClientDetailProjection? = null
    }
}
