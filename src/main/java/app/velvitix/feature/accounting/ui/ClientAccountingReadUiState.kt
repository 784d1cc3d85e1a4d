/*
 * Models the read screen as a sealed set of states, and each state reports through contentOrNull
 * any projection it can still show. Refreshing keeps the previous content, and Failed may keep it,
 * so a reload or an error need not blank the screen. Inactive, Loading and NotFound show nothing.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest

sealed interface ClientAccountingReadUiState {
    val contentOrNull: ClientAccountingProjection?
    val actionsEnabled: Boolean get() = this is Ready

    data object Inactive : ClientAccountingReadUiState {
        override val contentOrNull: ClientAccountingProjection? = null
    }

    data class Loading(val request: ClientAccountingRequest) : ClientAccountingReadUiState {
        /**
         * This is a var with a private setter, but nothing shown here assigns it, so it stays
         * null.
         */
        override var contentOrNull: ClientAccountingProjection? = null
            private set
    }

    data class Refreshing(val previous: ClientAccountingProjection) : ClientAccountingReadUiState {
        override val contentOrNull: ClientAccountingProjection = previous
    }

    data class Ready(val content: ClientAccountingProjection) : ClientAccountingReadUiState {
        override val contentOrNull: ClientAccountingProjection = content
    }

    data class NotFound(val request: ClientAccountingRequest) : ClientAccountingReadUiState {
        override var contentOrNull: ClientAccountingProjection? = null
            private set
    }

    /**
     * previous is nullable because a failure on the first load has no earlier content, and
     * contentOrNull is then null.
     */
    data class Failed(
        val request: ClientAccountingRequest,
        val failure: ClientAccountingReadFailure,
        val previous: ClientAccountingProjection?,
    ) : ClientAccountingReadUiState {
        override val contentOrNull: ClientAccountingProjection? = previous
    }
}
