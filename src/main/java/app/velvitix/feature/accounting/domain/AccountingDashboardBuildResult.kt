/*
 * Wraps a dashboard build outcome as either a finished projection or a failure with its specific
 * reason.
 */
package app.velvitix.feature.accounting.domain

sealed interface AccountingDashboardBuildResult {
    data class Success(
        val projection: AccountingDashboardProjection,
    ) : AccountingDashboardBuildResult

    data class Failure(
        val reason: AccountingDashboardBuildFailure,
    ) : AccountingDashboardBuildResult
}
