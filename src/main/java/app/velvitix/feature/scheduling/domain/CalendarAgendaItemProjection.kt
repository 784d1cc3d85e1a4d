/*
 * Wraps appointments and calendar blocks in one sealed type, so an agenda can sort and key both by
 * the same fields. Each variant takes its fields from the object it wraps. The stableId puts a
 * kind tag before the UUID, so an appointment and a block that share a UUID still get distinct
 * keys.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.util.UUID

sealed interface CalendarAgendaItemProjection {
    val id: UUID
    val stableId: String
    val startsAt: Instant
    val isAllDay: Boolean

    data class AppointmentItem(
        val context: CalendarAppointmentAgendaContext,
    ) : CalendarAgendaItemProjection {
        override val id = context.appointment.id
        override val stableId = "appointment-$id"
        override val startsAt = context.appointment.startsAt
        /**
         * Appointments are never shown as all-day in the agenda.
         */
        override val isAllDay = false
    }

    data class EventItem(
        val calendarBlock: CalendarBlock,
        val displayInterval: InstantInterval?,
    ) : CalendarAgendaItemProjection {
        init {
            // All-day blocks carry no display interval; timed blocks must have one.
            require(calendarBlock.isAllDay == (displayInterval == null))
        }

        override val id = calendarBlock.id
        override val stableId = "calendar-block-$id"
        override val startsAt = calendarBlock.startsAt
        override val isAllDay = calendarBlock.isAllDay
    }
}
