/*
 * Forwards every appointment snapshot update the holder observes for the request's scope into the
 * given collector, suspending until that holder flow completes.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class AppointmentsFlatMapper(
    private val holder: TodayStateHolder,
) {
    suspend operator fun invoke(
        collector: FlowCollector<SourceUpdate<TodayAppointmentReadSnapshot>>,
        request: TodayStateHolder.ScopedRequest,
    ) {
        collector.emitAll(holder.observeAppointments(request.scope))
    }
}
