/*
 * Adapts a query-state collector to accept mapping results, wrapping each one in a Result state
 * before forwarding it.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingDashboardQuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class WindowQueryStateCollector(
    private val collector: FlowCollector<AccountingDashboardQueryState>,
) : FlowCollector<EntityMappingResult<AccountingDashboardQuerySnapshot>> {
    override suspend fun emit(value: EntityMappingResult<AccountingDashboardQuerySnapshot>) {
        // Success and failure both pass through unchanged inside Result, and no Loading is emitted
        // here.
        collector.emit(
            AccountingDashboardQueryState.Result(
                result = value,
            ),
        )
    }
}
