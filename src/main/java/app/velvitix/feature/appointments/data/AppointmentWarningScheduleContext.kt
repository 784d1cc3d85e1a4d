/*
 * Pairs the scheduling conflicts to warn about with the zone used to display them.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.scheduling.SchedulingConflict
import java.time.ZoneId

internal data class AppointmentWarningScheduleContext(
    val warnings: List<SchedulingConflict>,
    val displayZoneId: ZoneId,
)
