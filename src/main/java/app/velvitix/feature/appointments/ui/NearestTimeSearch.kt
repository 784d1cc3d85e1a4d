/*
 * Bridges the state holder to the data layer's nearest-start search, reaching the holder's
 * internal availabilitySource. chooseNearestTime calls it on the computation dispatcher with the
 * search running from the later of the selected date and today up to the last selectable date, and
 * the holder's current minute as both notBefore and now.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentPlannerNearestSearchResult
import app.velvitix.feature.appointments.data.AppointmentPlannerScheduleContext
import app.velvitix.feature.appointments.data.findNearestAllowedStart
import java.time.Instant
import java.util.UUID

/**
 * Passes every argument unchanged to the availability source, including a null excluding id, and returns its result as is.
 */
internal suspend fun AppointmentPlannerStateHolder.searchNearestStart(
    searchStart: ScheduleDate,
    lastDate: ScheduleDate,
    durationMinutes: Int,
    notBefore: Instant,
    context: AppointmentPlannerScheduleContext,
    now: Instant,
    excluding: UUID?,
): AppointmentPlannerNearestSearchResult {
    return availabilitySource.findNearestAllowedStart(
        startDate = searchStart,
        lastDate = lastDate,
        durationMinutes = durationMinutes,
        notBefore = notBefore,
        context = context,
        now = now,
        excludingAppointmentId = excluding,
    )
}
