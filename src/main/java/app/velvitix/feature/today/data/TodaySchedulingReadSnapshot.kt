/*
 * Holds the calendar blocks shown on screen, kept apart from the appointments and calendar blocks
 * used to work out availability.
 */
package app.velvitix.feature.today.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock

internal data class TodaySchedulingReadSnapshot(
    val displayCalendarBlocks: List<CalendarBlock>,
    val availabilityAppointments: List<Appointment>,
    val availabilityCalendarBlocks: List<CalendarBlock>,
)
