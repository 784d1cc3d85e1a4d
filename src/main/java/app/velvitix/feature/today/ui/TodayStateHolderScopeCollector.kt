/*
 * Forwards only the scope of each incoming value downstream; the value is cast, so anything other
 * than a TodayPresentationContext throws ClassCastException.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope
import kotlinx.coroutines.flow.FlowCollector

internal class TodayStateHolderScopeCollector<T>(
    private val downstream: FlowCollector<TodayAppointmentScope>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as TodayPresentationContext).scope)
    }
}
