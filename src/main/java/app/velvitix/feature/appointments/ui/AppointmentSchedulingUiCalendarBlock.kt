/*
 * Describes a calendar block's id, optional title and time span, and whether it lasts all day.
 */
package app.velvitix.feature.appointments.ui

import java.time.Instant
import java.util.UUID

data class AppointmentSchedulingUiCalendarBlock(
    val calendarBlockId: UUID,
    val title: String?,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
)
