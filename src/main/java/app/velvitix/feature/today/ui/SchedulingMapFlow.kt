/*
 * Wraps upstream scheduling mapping results so that collecting yields aggregate updates tied to
 * one request and one schedule snapshot.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.today.data.TodaySchedulingReadSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SchedulingMapFlow(
    private val upstream: Flow<EntityMappingResult<TodaySchedulingReadSnapshot>>,
    private val request: TodayStateHolder.SchedulingRequest,
    private val scheduleSnapshot: ScheduleSnapshotValue,
) : Flow<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>> {
    /**
     * Each collection builds a new SchedulingMapCollector over the same request and snapshot, so
     * repeated collections all combine with the same schedule value.
     */
    override suspend fun collect(collector: FlowCollector<SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>>) {
        upstream.collect(
            SchedulingMapCollector(
                downstream = collector,
                request = request,
                scheduleSnapshot = scheduleSnapshot,
            ),
        )
    }
}
