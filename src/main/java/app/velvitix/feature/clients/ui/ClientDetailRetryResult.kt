/*
 * Outcome of a client detail retry: loaded projection, client not found, or failure.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.feature.clients.domain.ClientDetailProjection

sealed interface ClientDetailRetryResult {
    data class Ready(
        val content: ClientDetailProjection,
    ) : ClientDetailRetryResult

    data object NotFound : ClientDetailRetryResult

    data object Failed : ClientDetailRetryResult
}
