/*
 * Sorts appointments into agenda sections for a single day, and separately gathers older
 * appointments that are still open, grouped by local day. Both paths drop deleted rows first. Both
 * treat REQUESTED and CONFIRMED as open and sort those rows oldest first. `project` classifies the
 * rows that start today against `now`. `projectPastOpen` groups earlier, already ended rows by
 * their date in the scope's zone.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant

internal object TodayAppointmentAgendaProjector {
    const val PREVIEW_LIMIT = 5

    /**
     * Sorts by earliest start, then earliest creation. The id text breaks any remaining tie, so
     * equal times still give a stable order.
     */
    private val OPEN_ORDERING = compareBy<Appointment>(
        { it.startsAt },
        { it.createdAt },
        { it.id.toString() },
    )

    /**
     * Sorts by latest start, then latest creation. On a tie, ids still ascend.
     */
    private val CLOSED_ORDERING = compareByDescending<Appointment> { it.startsAt }
        .thenByDescending { it.createdAt }
        .thenBy { it.id.toString() }

    fun project(
        appointments: List<Appointment>,
        scope: TodayAppointmentScope,
        now: Instant,
    ): TodayAppointmentAgenda {
        val startsIn = appointments
            .asSequence()
            .filterNot(Appointment::isDeleted)
            .filter { scope.containsStart(it.startsAt) }
            .toList()

        val open = startsIn
            .filter { it.status == AppointmentStatus.REQUESTED || it.status == AppointmentStatus.CONFIRMED }
            .sortedWith(OPEN_ORDERING)
        // Example: with `now` at 10:00, rows at 8:00–9:30, 9:00–11:00, 11:00 and 12:00 give
        // needsAction 8:00, current 9:00, next 11:00 and later 12:00.
        val upcoming = open.filter { it.startsAt > now }
        val ended = open.filter { it.endsAt <= now }
        val inProgress = open.filter { it.startsAt <= now && it.endsAt > now }

        val hero = upcoming.firstOrNull()
        val stillOpen = upcoming.drop(1)
        val closed = startsIn
            .filter { it.status == AppointmentStatus.COMPLETED || it.status == AppointmentStatus.CANCELLED }
            .sortedWith(CLOSED_ORDERING)

        return TodayAppointmentAgenda(
            needsAction = ended,
            current = inProgress,
            next = hero,
            later = stillOpen,
            closed = closed,
        )
    }

    fun projectPastOpen(
        appointments: List<Appointment>,
        scope: TodayAppointmentScope,
        now: Instant,
    ): List<PastOpenAppointmentDay> = appointments
        .asSequence()
        .filterNot(Appointment::isDeleted)
        .filter { it.status == AppointmentStatus.REQUESTED || it.status == AppointmentStatus.CONFIRMED }
        .filter { it.startsAt < scope.today.start && it.endsAt <= now }
        .sortedWith(OPEN_ORDERING)
        .groupBy { ScheduleDate.fromInstantOrNull(it.startsAt, scope.zoneId) }
        .mapNotNull { (date, rows) -> date?.let { PastOpenAppointmentDay(it, rows) } }
        .sortedBy(PastOpenAppointmentDay::date)
}
