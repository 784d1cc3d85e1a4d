package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentPlannerNearestSearchResult
import app.velvitix.feature.appointments.data.AppointmentPlannerScheduleContext
import app.velvitix.feature.appointments.data.findNearestAllowedStart
import java.time.Instant
import java.util.UUID

/**
 * Passes every argument unchanged to the availability source, including a null context or
 * excluding id, and returns its result as is.
 */
internal suspend fun AppointmentPlannerStateHolder.searchNearestStart(
    searchStart: ScheduleDate,
    lastDate: ScheduleDate,
    durationMinutes: Int,
    notBefore: Instant,
    context: AppointmentPlannerScheduleContext?,
    now: Instant,
    excluding: UUID?,
): AppointmentPlannerNearestSearchResult {
    return availabilitySource.findNearestAllowedStart(
        searchStart = searchStart,
        lastDate = lastDate,
        durationMinutes = durationMinutes,
        notBefore = notBefore,
        context = context,
        now = now,
        excluding = excluding,
    )
}
