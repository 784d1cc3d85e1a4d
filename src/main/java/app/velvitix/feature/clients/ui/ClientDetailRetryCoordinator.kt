/*
 * Runs a client detail retry and suspends until its outcome is known.
 */
package app.velvitix.feature.clients.ui

interface ClientDetailRetryCoordinator {
    suspend fun retryClientDetailAndAwaitResult(): ClientDetailRetryResult
}
