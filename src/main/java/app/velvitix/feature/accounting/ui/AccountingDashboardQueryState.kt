/*
 * Holds the dashboard database query as loading, a mapped snapshot result, or a read failure that
 * keeps its thrown cause.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingDashboardQuerySnapshot

internal sealed interface AccountingDashboardQueryState {
    /**
     * Carries no data, unlike the other two cases.
     */
    data object Loading : AccountingDashboardQueryState

    data class Result(
        val result: EntityMappingResult<AccountingDashboardQuerySnapshot>,
    ) : AccountingDashboardQueryState

    data class DatabaseReadFailed(
        val cause: Throwable,
    ) : AccountingDashboardQueryState
}
