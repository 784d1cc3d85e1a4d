package app.velvitix.feature.packages.ui

import java.util.UUID

/**
 * Retries one package read and returns its result.
 */
interface ClientPackageReadRetryCoordinator {
    /**
     * Suspends until the read finishes, unlike the presenter's retry, which returns nothing.
     */
    suspend fun retryClientPackageAndAwaitResult(packageId: UUID): ClientPackageReadRetryResult
}
