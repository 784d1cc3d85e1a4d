/*
 * Holds the client accounting read state as a StateFlow. Activate and deactivate calls take a
 * request, and a retry call starts the read again.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import kotlinx.coroutines.flow.StateFlow

interface ClientAccountingReadPresenter {
    val clientAccountingReadState: StateFlow<ClientAccountingReadUiState>
    fun activateClientAccounting(request: ClientAccountingRequest)
    fun deactivateClientAccounting(request: ClientAccountingRequest)
    fun retryClientAccounting()
}
