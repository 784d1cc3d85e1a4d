/*
 * Exposes a presentation-context flow as a flow of its scopes: each collection collects the
 * upstream once and passes every context's scope on through TodayStateHolderScopeCollector,
 * repeats included.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TodayStateHolderScopeFlow(
    private val upstream: Flow<TodayPresentationContext>,
) : Flow<TodayAppointmentScope> {
    override suspend fun collect(collector: FlowCollector<TodayAppointmentScope>) {
        upstream.collect(TodayStateHolderScopeCollector(collector))
    }
}
