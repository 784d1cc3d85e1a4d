/*
 * Lists the states a client accounting read can report: inactive, loading for a request, ready or
 * refreshing with a projection, failed with or without kept content, or not found.
 */
package app.velvitix.app.environment

import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.ClientAccountingReadFailure

internal sealed interface ClientAccountingStateUpdate {
    data object Inactive : ClientAccountingStateUpdate
    data class Loading(val request: ClientAccountingRequest) : ClientAccountingStateUpdate
    data class Ready(val content: ClientAccountingProjection) : ClientAccountingStateUpdate
    data class Refreshing(val content: ClientAccountingProjection) : ClientAccountingStateUpdate
    /**
     * Keeps the projection next to the failure, whereas Failed carries only the request.
     */
    data class ContentFailed(
        val content: ClientAccountingProjection,
        val failure: ClientAccountingReadFailure,
    ) : ClientAccountingStateUpdate
    data class Failed(
        val request: ClientAccountingRequest,
        val failure: ClientAccountingReadFailure,
    ) : ClientAccountingStateUpdate
    data class NotFound(val request: ClientAccountingRequest) : ClientAccountingStateUpdate
}
