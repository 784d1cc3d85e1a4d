/*
 * Either a built projection or one failure reason; exactly one of the two is present per result.
 */
package app.velvitix.feature.packages.domain

sealed interface AccountingPackagesOverviewBuildResult {
    data class Success(
        val projection: AccountingPackagesOverviewProjection,
    ) : AccountingPackagesOverviewBuildResult

    data class Failure(
        val reason: AccountingPackagesOverviewBuildFailure,
    ) : AccountingPackagesOverviewBuildResult
}
