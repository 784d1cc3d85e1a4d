package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import java.time.ZoneId

/** Scheduling inputs for a series: the work schedule resolver and the display time zone. */
internal data class AppointmentSeriesSchedulingContext(
    val resolver: WorkScheduleResolver,
    val displayZoneId: ZoneId
)
