/*
 * Wraps an upstream flow of appointment mapping results so that collecting it yields scoped source
 * updates instead.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import app.velvitix.feature.today.domain.TodayAppointmentScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsMapFlow(
    private val upstream: Flow<EntityMappingResult<TodayAppointmentReadSnapshot>>,
    private val scope: TodayAppointmentScope,
) : Flow<SourceUpdate<TodayAppointmentReadSnapshot>> {
    /**
     * Each collect call collects the upstream again through a fresh AppointmentsMapCollector, and
     * exceptions or cancellation from the upstream pass straight through.
     */
    override suspend fun collect(collector: FlowCollector<SourceUpdate<TodayAppointmentReadSnapshot>>) {
        upstream.collect(
            AppointmentsMapCollector(
                downstream = collector,
                scope = scope,
            ),
        )
    }
}
