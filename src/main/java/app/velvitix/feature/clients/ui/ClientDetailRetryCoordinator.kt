package app.velvitix.feature.clients.ui

internal interface ClientDetailRetryCoordinator {
    /**
     * Suspends until the retry finishes and returns its outcome directly.
     */
    suspend fun retryClientDetailAndAwaitResult(): ClientDetailRetryResult
}
