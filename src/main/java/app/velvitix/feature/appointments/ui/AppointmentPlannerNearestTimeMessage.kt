/*
 * The four outcomes a nearest-time search can report: a found start instant, no slot for the given
 * duration, no schedule configured, or failure.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant

sealed interface AppointmentPlannerNearestTimeMessage {
    data class Found(val startsAt: Instant) : AppointmentPlannerNearestTimeMessage
    data class NotFound(val durationMinutes: Int) : AppointmentPlannerNearestTimeMessage
    data object ScheduleNotConfigured : AppointmentPlannerNearestTimeMessage
    data object Failed : AppointmentPlannerNearestTimeMessage
}
