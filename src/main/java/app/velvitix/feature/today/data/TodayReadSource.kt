/*
 * Read contract for the Today feature: each method returns a flow of snapshots or mapping failures
 * for one TodayAppointmentScope.
 */
package app.velvitix.feature.today.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.today.domain.TodayAppointmentScope
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

internal interface TodayReadSource {
    fun observeAppointments(scope: TodayAppointmentScope): Flow<EntityMappingResult<TodayAppointmentReadSnapshot>>
    /**
     * scheduleZoneId sets the day boundaries used for availability filtering.
     */
    fun observeScheduling(
        scope: TodayAppointmentScope,
        scheduleZoneId: ZoneId
    ): Flow<EntityMappingResult<TodaySchedulingReadSnapshot>>
}
