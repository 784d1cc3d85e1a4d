/*
 * Exposes a saved-snapshot flow as a flow of overlays, emitting the overlay of each snapshot the
 * source emits, repeats included.
 */
package app.velvitix.feature.accounting.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountingDashboardOverlayFlow(
    private val flow: Flow<AccountingDashboardSavedSnapshot>,
) : Flow<AccountingDashboardOverlay> {
    override suspend fun collect(
        collector: FlowCollector<AccountingDashboardOverlay>,
    ) = flow.collect { collector.emit(it.overlay) }
}
