/*
 * Holds a time zone, a work-schedule resolver and an isConfigured flag as one value.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import java.time.ZoneId

data class AppointmentPlannerScheduleContext(
    val zoneId: ZoneId,
    val resolver: WorkScheduleResolver,
    val isConfigured: Boolean,
)
