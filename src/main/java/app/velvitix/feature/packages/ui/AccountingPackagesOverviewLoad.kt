/*
 * Models the overview load as loading, a ready projection, or a read failure with an optional
 * cause.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection

internal sealed interface AccountingPackagesOverviewLoad {
    data object Loading : AccountingPackagesOverviewLoad

    data class Ready(
        val content: AccountingPackagesOverviewProjection
    ) : AccountingPackagesOverviewLoad

    /**
     * cause is null for failures raised without an exception.
     */
    data class Failed(
        val failure: AccountingPackagesOverviewReadFailure,
        val cause: Throwable? = null
    ) : AccountingPackagesOverviewLoad
}
