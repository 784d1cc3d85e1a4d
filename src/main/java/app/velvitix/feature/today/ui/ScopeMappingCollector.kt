/*
 * Collector adapter that unwraps each presentation context to its scope and emits that scope
 * downstream, once per value, without deduplication.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

import kotlinx.coroutines.flow.FlowCollector

internal class ScopeMappingCollector(
    private val downstream: FlowCollector<TodayAppointmentScope>,
) : FlowCollector<TodayPresentationContext> {
    override suspend fun emit(value: TodayPresentationContext) {
        downstream.emit(value.scope)
    }
}
