/*
 * Bundles scope, retained snapshot and generation into a SchedulingRequest, passing them
 * positionally, so their order must match the constructor's parameters.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.domain.TodayAppointmentScope

internal class SchedulingRequestFactory {
    operator fun invoke(
        scope: TodayAppointmentScope,
        snapshot: RetainedScheduleSnapshot,
        generation: Long,
    ): TodayStateHolder.SchedulingRequest = TodayStateHolder.SchedulingRequest(
        scope,
        snapshot,
        generation,
    )
}
