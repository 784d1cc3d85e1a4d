/*
 * Holds availability days, appointments, calendar blocks and client names keyed by id, where a
 * client's name may be null.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.DayAvailability
import java.util.UUID

data class AppointmentPlannerWindow(
    val days: List<DayAvailability>,
    val appointments: List<Appointment>,
    val calendarBlocks: List<CalendarBlock>,
    val clientNamesById: Map<UUID, String?>,
)
