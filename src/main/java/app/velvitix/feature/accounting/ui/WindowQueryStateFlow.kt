/*
 * Presents a flow of mapping results as a flow of query states by collecting the source through
 * WindowQueryStateCollector.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingDashboardQuerySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WindowQueryStateFlow(
    private val source: Flow<EntityMappingResult<AccountingDashboardQuerySnapshot>>,
) : Flow<AccountingDashboardQueryState> {
    override suspend fun collect(collector: FlowCollector<AccountingDashboardQueryState>) {
        // Each collect restarts collection of the source, and emissions, errors and completion
        // pass straight through.
        source.collect(
            WindowQueryStateCollector(
                collector = collector,
            ),
        )
    }
}
