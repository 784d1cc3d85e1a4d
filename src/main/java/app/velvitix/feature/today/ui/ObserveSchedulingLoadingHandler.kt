/*
 * Emits a single Loading update, tagged with the scheduling request's scope and carrying no
 * payload, into the given collector.
 */
package app.velvitix.feature.today.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSchedulingLoadingHandler(
    private val request: TodayStateHolder.SchedulingRequest,
) {
    suspend operator fun invoke(
        collector: FlowCollector<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>>,
    ) {
        collector.emit(SourceUpdate.Loading(request.scope))
    }
}
