/*
 * Suspends while a client accounting read is retried for a request, then returns its Ready,
 * NotFound or Failed outcome.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.ClientAccountingRequest

interface ClientAccountingReadRetryCoordinator {
    suspend fun retryClientAccountingAndAwaitResult(
        request: ClientAccountingRequest,
    ): ClientAccountingReadRetryResult
}
