/*
 * Turns appointment mapping results into scoped source updates and forwards each one downstream in
 * arrival order. A success becomes Ready with the mapped snapshot and false as its final flag. A
 * failure becomes an Error that carries only the scope, so the failure details are dropped.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot
import app.velvitix.feature.today.domain.TodayAppointmentScope

import kotlinx.coroutines.flow.FlowCollector

internal class AppointmentsMapCollector(
    private val downstream: FlowCollector<SourceUpdate<TodayAppointmentReadSnapshot>>,
    private val scope: TodayAppointmentScope,
) : FlowCollector<EntityMappingResult<TodayAppointmentReadSnapshot>> {
    override suspend fun emit(value: EntityMappingResult<TodayAppointmentReadSnapshot>) {
        val update: SourceUpdate<TodayAppointmentReadSnapshot> = when (value) {
            is EntityMappingResult.Success -> SourceUpdate.Ready(
                scope,
                value.value,
                false,
            )
            is EntityMappingResult.Failure -> SourceUpdate.Error(scope)
        }
        downstream.emit(update)
    }
}
