/*
 * Turns scheduling mapping results into scoped updates that hold a combined scheduling aggregate,
 * and forwards each one downstream in arrival order.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.today.data.TodaySchedulingReadSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SchedulingMapCollector(
    private val downstream: FlowCollector<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>>,
    private val request: TodayStateHolder.SchedulingRequest,
    private val scheduleSnapshot: ScheduleSnapshotValue,
) : FlowCollector<EntityMappingResult<TodaySchedulingReadSnapshot>> {
    override suspend fun emit(value: EntityMappingResult<TodaySchedulingReadSnapshot>) {
        // On success, pairs the captured schedule snapshot value with the newly mapped scheduling
        // snapshot. The Ready flag is copied from the request's schedule hasError, so an earlier
        // schedule error still shows after a successful read. On failure, yields an Error for the
        // request scope.
        val update: SourceUpdate<TodayStateHolder.TodaySchedulingAggregate> = when (value) {
            is EntityMappingResult.Success -> SourceUpdate.Ready(
                request.scope,
                TodayStateHolder.TodaySchedulingAggregate(
                    scheduleSnapshot.value,
                    value.value,
                ),
                request.schedule.hasError,
            )
            is EntityMappingResult.Failure -> SourceUpdate.Error(
                request.scope,
            )
        }
        downstream.emit(update)
    }
}
