/*
 * Reports one package read retry as a loaded detail projection, a missing package or a failure, so
 * callers can match all three exhaustively.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.ClientPackageDetailProjection

sealed interface ClientPackageReadRetryResult {
    data class Ready(val content: ClientPackageDetailProjection) : ClientPackageReadRetryResult

    data object NotFound : ClientPackageReadRetryResult

    data object Failed : ClientPackageReadRetryResult
}
