/*
 * Maps presentation contexts to their scopes: each collection collects the source afresh, routing
 * its values through a ScopeMappingCollector that wraps the caller's collector.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScopeMappingFlow(
    private val source: Flow<TodayPresentationContext>,
) : Flow<TodayAppointmentScope> {
    override suspend fun collect(collector: FlowCollector<TodayAppointmentScope>) {
        source.collect(ScopeMappingCollector(collector))
    }
}
