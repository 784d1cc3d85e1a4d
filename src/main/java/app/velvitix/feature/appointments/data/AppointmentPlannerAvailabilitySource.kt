/*
 * Planner availability is read in two steps: first a schedule context, resolved with a fallback
 * zone, then day windows built from that context.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

interface AppointmentPlannerAvailabilitySource {
    suspend fun loadScheduleContext(
        fallbackZoneId: ZoneId
    ): AppointmentPlannerScheduleContextResult

    /**
     * Loads dayCount days from startDate, optionally leaving out one appointment. Client names are
     * included unless the caller passes false.
     */
    suspend fun loadWindow(
        startDate: ScheduleDate,
        dayCount: Int,
        context: AppointmentPlannerScheduleContext,
        now: Instant,
        excludingAppointmentId: UUID?,
        includeClientNames: Boolean = true
    ): AppointmentPlannerWindowResult
}
