/*
 * The planner inputs that can be restored: the request, the chosen date and optional start, the
 * duration, and the month-view expansion flag.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant

data class AppointmentPlannerSavedSnapshot(
    val request: AppointmentPlannerRequest,
    val selectedDate: ScheduleDate,
    val selectedStart: Instant?,
    val durationMinutes: Int,
    val isMonthExpanded: Boolean,
)
