package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextSnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each mapping result, success or failure alike, as a Result query state and passes it
 * downstream unchanged.
 */
internal class WindowQueryStateCollector(
    private val collector: FlowCollector<AccountingDashboardQueryState>,
) : FlowCollector<EntityMappingResult<AccountingRecentOperationContextSnapshot>> {
    override suspend fun emit(value: EntityMappingResult<AccountingRecentOperationContextSnapshot>) {
        collector.emit(
            AccountingDashboardQueryState.Result(
                result = value,
            ),
        )
    }
}
