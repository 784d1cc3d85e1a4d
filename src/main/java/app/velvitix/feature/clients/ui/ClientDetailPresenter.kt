/*
 * Exposes client detail as a StateFlow that is driven by calls to activate, deactivate and retry.
 */
package app.velvitix.feature.clients.ui

import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

interface ClientDetailPresenter {
    val clientDetailState: StateFlow<ClientDetailUiState>

    fun activateClientDetail(clientId: UUID)

    fun deactivateClientDetail(clientId: UUID)

    fun retryClientDetail()
}
