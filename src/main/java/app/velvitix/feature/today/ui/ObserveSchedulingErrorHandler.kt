/*
 * Turns a failure in the scheduling stream into an Error update tagged with the request's scope,
 * so collectors receive the failure as data.
 */
package app.velvitix.feature.today.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSchedulingErrorHandler(
    private val request: TodayStateHolder.SchedulingRequest,
) {
    suspend operator fun invoke(
        collector: FlowCollector<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>>,
        throwable: Throwable,
    ) {
        // Cancellation is checked first because it is itself an Exception, and non-Exception
        // throwables propagate unchanged.
        when (throwable) {
            is CancellationException -> throw throwable
            is Exception -> collector.emit(
                SourceUpdate.Error(request.scope),
            )
            else -> throw throwable
        }
    }
}
