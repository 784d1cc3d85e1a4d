/*
 * Converts a projected load plus its mapped recent-operation context into a final dashboard load,
 * keeping the projection's selection and window.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextSnapshot

internal fun AccountingDashboardStateHolder.recentContextLoad(
    load: AccountingDashboardProjectionLoad.Projected,
    result: EntityMappingResult<AccountingRecentOperationContextSnapshot>,
): AccountingDashboardLoad = when (result) {
    is EntityMappingResult.Failure ->
        AccountingDashboardLoad.Failed(
            selection = load.selection,
            window = load.window,
            failure = AccountingDashboardReadFailure.InvalidStoredData(result.error),
            null,
        )
    is EntityMappingResult.Success -> load.toDashboardLoad(result.value)
}
