/*
 * Derives series membership from a flat list of appointments by matching seriesId, and treats an
 * appointment as open when it is not deleted and is requested or confirmed. members lists every
 * non-deleted member. laterOpenMembers narrows this to open members starting after the given
 * appointment, and futureOpenFollowingMembers narrows it further to those after now.
 * removableMembers joins the appointment with such followers. Returned lists are ordered by start
 * time, then by creation time.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ScheduleWeekday

import java.time.Instant
import java.time.ZoneId

object AppointmentSeriesMembership {
    private val OPEN_STATUSES = setOf(
        AppointmentStatus.REQUESTED,
        AppointmentStatus.CONFIRMED,
    )

    /**
     * createdAt breaks ties between members that start at the same instant, so their order stays
     * stable.
     */
    private val CHRONOLOGICALLY = compareBy<Appointment> { it.startsAt }
        .thenBy { it.createdAt }

    fun isOpen(appointment: Appointment): Boolean =
        !appointment.isDeleted && appointment.status in OPEN_STATUSES

    fun members(
        appointment: Appointment,
        candidates: List<Appointment>,
    ): List<Appointment> {
        // An appointment without a seriesId has no members, not even itself.
        val seriesId = appointment.seriesId ?: return emptyList()
        return candidates
            .filter { it.seriesId == seriesId && !it.isDeleted }
            .sortedWith(CHRONOLOGICALLY)
    }

    fun laterOpenMembers(
        appointment: Appointment,
        candidates: List<Appointment>,
    ): List<Appointment> {
        val seriesId = appointment.seriesId ?: return emptyList()
        return candidates
            .filter {
                // Later means strictly after, so a member starting at the same instant as the
                // appointment is not counted.
                it.id != appointment.id &&
                    it.seriesId == seriesId &&
                    it.startsAt > appointment.startsAt &&
                    isOpen(it)
            }
            .sortedWith(CHRONOLOGICALLY)
    }

    fun futureOpenFollowingMembers(
        appointment: Appointment,
        candidates: List<Appointment>,
        now: Instant,
    ): List<Appointment> =
        laterOpenMembers(appointment, candidates)
            .filter { it.startsAt > now }

    fun removableMembers(
        appointment: Appointment,
        futureOpenFollowingMembers: List<Appointment>,
        now: Instant,
    ): List<Appointment> =
        buildList {
            // The appointment leads the list only if it is open and still in the future. Followers
            // are checked again, so a list passed in from elsewhere is filtered the same way.
            if (isOpen(appointment) && appointment.startsAt > now) add(appointment)
            addAll(
                futureOpenFollowingMembers.filter {
                    it.id != appointment.id && isOpen(it) && it.startsAt > now
                },
            )
        }

    /**
     * Members whose start cannot be mapped to a local date are skipped rather than failing the
     * whole set.
     */
    fun weekdays(
        members: List<Appointment>,
        zoneId: ZoneId,
    ): Set<ScheduleWeekday> =
        members
            .mapNotNull { appointment ->
                ScheduleDate.fromInstantOrNull(appointment.startsAt, zoneId)?.weekday
            }
            .toSet()
}
