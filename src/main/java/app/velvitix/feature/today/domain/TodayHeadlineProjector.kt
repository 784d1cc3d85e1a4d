/*
 * Picks the single headline to show for today, checking cases in a fixed priority order: an
 * appointment in progress, an event in progress or all-day, whichever of the next event or next
 * appointment starts first, appointments still needing action, and finally a completed state.
 * Today's appointments and calendar blocks are first reduced to agendas by the two agenda
 * projectors, and every later check reads only those agendas. The tomorrow hint is computed up
 * front but only attached to the NeedsAction and Complete headlines.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import java.time.Instant

internal object TodayHeadlineProjector {
    /**
     * Ties on end time fall back to the id string, so the same appointment is featured whatever
     * order the input list has.
     */
    private val CURRENT_APPOINTMENT_ORDERING: Comparator<Appointment> =
        compareBy<Appointment> { it.endsAt }.thenBy { it.id.toString() }

    // All-day events come first, then the one ending soonest.
    private val CURRENT_EVENT_ORDERING: Comparator<CalendarBlock> =
        compareByDescending<CalendarBlock> { it.isAllDay }
            .thenBy { it.endsAt }
            .thenBy { it.id.toString() }

    /**
     * Ties on start time fall back to the id string, so the chosen next event stays stable across
     * calls.
     */
    private val NEXT_EVENT_ORDERING: Comparator<CalendarBlock> =
        compareBy<CalendarBlock> { it.startsAt }.thenBy { it.id.toString() }

    /**
     * Ties fall back first to creation time, then to the id string.
     */
    private val TOMORROW_APPOINTMENT_ORDERING: Comparator<Appointment> =
        compareBy<Appointment> { it.startsAt }.thenBy { it.createdAt }.thenBy { it.id.toString() }

    fun project(
        todayAppointments: List<Appointment>,
        calendarBlocks: List<CalendarBlock>,
        tomorrowAppointments: List<Appointment>,
        hasLaterOpenAppointments: Boolean,
        scope: TodayAppointmentScope,
        now: Instant,
    ): TodayHeadline {
        val appointmentAgenda = TodayAppointmentAgendaProjector.project(
            appointments = todayAppointments,
            scope = scope,
            now = now,
        )
        val eventAgenda = TodayEventAgendaProjector.project(
            calendarBlocks = calendarBlocks,
            scope = scope,
        )
        val tomorrowHint = tomorrowHint(
            appointments = tomorrowAppointments,
            hasLaterOpenAppointments = hasLaterOpenAppointments,
            scope = scope,
        )
        // The count covers every current appointment, while only the one ending soonest is
        // featured; with two current appointments ending at 10:00 and 10:30, count is 2 and the
        // 10:00 one is featured.
        appointmentAgenda.current.minWithOrNull(CURRENT_APPOINTMENT_ORDERING)?.let { appointment ->
            return TodayHeadline.CurrentAppointments(
                count = appointmentAgenda.current.size,
                featuredAppointmentId = appointment.id,
                featuredClientId = appointment.clientId,
                endsAt = appointment.endsAt,
            )
        }

        // All-day blocks pass regardless of now; a timed block passes only while startsAt <= now <
        // endsAt, so one ending exactly at now is no longer current.
        val currentEvent = eventAgenda.asSequence()
            .filter { block -> block.isAllDay || (block.startsAt <= now && now < block.endsAt) }
            .minWithOrNull(CURRENT_EVENT_ORDERING)
        if (currentEvent != null) {
            return TodayHeadline.CurrentEvent(
                calendarBlockId = currentEvent.id,
                timing = if (currentEvent.isAllDay) {
                    TodayCurrentEventTiming.AllDay
                } else {
                    TodayCurrentEventTiming.Timed(endsAt = currentEvent.endsAt)
                },
            )
        }

        // Only blocks starting strictly after now qualify.
        val nextEvent = eventAgenda.asSequence()
            .filter { block -> block.startsAt > now }
            .minWithOrNull(NEXT_EVENT_ORDERING)
        val promotedNextAppointment = appointmentAgenda.next
        // The comparison is strict, so on a tie the appointment wins: an event and an appointment
        // both at 14:00 yield NextAppointment.
        if (nextEvent != null && (promotedNextAppointment == null || nextEvent.startsAt < promotedNextAppointment.startsAt)) {
            return TodayHeadline.NextEvent(
                calendarBlockId = nextEvent.id,
                startsAt = nextEvent.startsAt,
            )
        }
        if (promotedNextAppointment != null) {
            return TodayHeadline.NextAppointment(
                appointmentId = promotedNextAppointment.id,
                clientId = promotedNextAppointment.clientId,
                startsAt = promotedNextAppointment.startsAt,
            )
        }
        // Reached only when nothing is current or upcoming, so leftover open items take priority
        // over the completed state.
        if (appointmentAgenda.needsAction.isNotEmpty()) {
            return TodayHeadline.NeedsAction(
                count = appointmentAgenda.needsAction.size,
                tomorrowHint = tomorrowHint,
            )
        }
        return TodayHeadline.Complete(tomorrowHint)
    }

    /**
     * Returns tomorrow's earliest scheduling-blocking appointment within scope.tomorrow; otherwise
     * Later if later open appointments exist, else None.
     */
    private fun tomorrowHint(
        appointments: List<Appointment>,
        hasLaterOpenAppointments: Boolean,
        scope: TodayAppointmentScope,
    ): TodayTomorrowHint {
        val nextTomorrowAppointment = appointments.asSequence()
            .filter { it.blocksScheduling }
            .filter { scope.tomorrow.contains(it.startsAt) }
            .minWithOrNull(TOMORROW_APPOINTMENT_ORDERING)
        if (nextTomorrowAppointment != null) {
            return TodayTomorrowHint.Appointment(
                appointmentId = nextTomorrowAppointment.id,
                clientId = nextTomorrowAppointment.clientId,
                startsAt = nextTomorrowAppointment.startsAt,
            )
        }
        if (hasLaterOpenAppointments) {
            return TodayTomorrowHint.Later
        }
        return TodayTomorrowHint.None
    }
}
