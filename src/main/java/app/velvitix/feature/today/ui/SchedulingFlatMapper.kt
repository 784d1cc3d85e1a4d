/*
 * Forwards every update from the holder's scheduling stream for the given request into the
 * collector, suspending until that stream completes.
 */
package app.velvitix.feature.today.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class SchedulingFlatMapper(
    private val holder: TodayStateHolder,
) {
    suspend operator fun invoke(
        collector: FlowCollector<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>>,
        request: TodayStateHolder.SchedulingRequest,
    ) {
        collector.emitAll(holder.observeScheduling(request))
    }
}
