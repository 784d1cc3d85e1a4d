/*
 * Summarises one recurring series from a client's appointments: the weekdays it falls on, its
 * nearest and latest open future appointments, and how many open ones remain. makeOrNull groups
 * non-deleted appointments by series id, builds a candidate for each group through fromMembers,
 * and keeps the one that nearer prefers. forSeriesOrNull runs the same fromMembers step for a
 * single given series. A series with no open future appointment yields no summary.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ScheduleWeekday
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class ClientRegularAppointmentSummary(
    val seriesId: UUID,
    val weekdays: List<ScheduleWeekday>,
    val nearestAppointment: Appointment,
    val lastOpenAppointment: Appointment,
    val remainingCount: Int
) {
    /**
     * This is the latest open future start, which need not be the last start in the whole series.
     */
    val lastStartsAt: Instant get() = lastOpenAppointment.startsAt

    /**
     * Unlike remainingCount, this keeps past and non-open members and drops only deleted ones.
     */
    fun members(appointments: List<Appointment>): List<Appointment> = appointments
        .filter { appointment -> !appointment.isDeleted && appointment.seriesId == seriesId }
        .sortedBy { it.startsAt }

    companion object {
        fun makeOrNull(
            appointments: List<Appointment>,
            now: Instant,
            zoneId: ZoneId,
            isFeatureEnabled: Boolean = true
        ): ClientRegularAppointmentSummary? {
            if (!isFeatureEnabled) return null
            val relevant = appointments.filter { !it.isDeleted && it.seriesId != null }
            if (relevant.isEmpty()) return null

            var best: ClientRegularAppointmentSummary? = null
            // requireNotNull cannot throw here, because relevant already excludes null series ids.
            relevant.groupBy { requireNotNull(it.seriesId) }.forEach { (seriesId, seriesAppointments) ->
                val summary = fromMembers(
                    seriesId = seriesId,
                    appointments = seriesAppointments,
                    now = now,
                    zoneId = zoneId
                ) ?: return@forEach
                // The captured var is copied to a val so that Kotlin can smart-cast it after the
                // null check.
                val current = best
                best = if (current == null) summary else nearer(summary, current)
            }
            return best
        }

        fun forSeriesOrNull(
            seriesId: UUID?,
            appointments: List<Appointment>,
            now: Instant,
            zoneId: ZoneId,
            isFeatureEnabled: Boolean = true
        ): ClientRegularAppointmentSummary? {
            if (!isFeatureEnabled || seriesId == null) return null
            val seriesAppointments = appointments.filter { appointment ->
                !appointment.isDeleted && appointment.seriesId == seriesId
            }
            if (seriesAppointments.isEmpty()) return null
            return fromMembers(seriesId, seriesAppointments, now, zoneId)
        }

        private fun fromMembers(
            seriesId: UUID,
            appointments: List<Appointment>,
            now: Instant,
            zoneId: ZoneId
        ): ClientRegularAppointmentSummary? {
            // The comparison is strict, so an appointment starting exactly at now is not counted
            // as open.
            val open = appointments
                .filter { AppointmentSeriesMembership.isOpen(it) && it.startsAt > now }
                .sortedBy { it.startsAt }
            // A null here makes makeOrNull skip the whole series.
            val nearest = open.firstOrNull() ?: return null
            // This is the same appointment as nearest when only one is open.
            val last = open.last()
            // Weekdays come from every non-deleted member, including past ones, as seen in zoneId.
            val weekdays = AppointmentSeriesMembership.weekdays(appointments, zoneId)
            // This puts the weekdays in enum declaration order and drops duplicates.
            val orderedWeekdays = ScheduleWeekday.entries.filter { it in weekdays }
            return ClientRegularAppointmentSummary(
                seriesId = seriesId,
                weekdays = orderedWeekdays,
                nearestAppointment = nearest,
                lastOpenAppointment = last,
                remainingCount = open.size
            )
        }

        // Earlier nearest appointment wins; ties are broken by the series id string.
        private fun nearer(
            candidate: ClientRegularAppointmentSummary,
            current: ClientRegularAppointmentSummary
        ): ClientRegularAppointmentSummary {
            val candidateStartsAt = candidate.nearestAppointment.startsAt
            val currentStartsAt = current.nearestAppointment.startsAt
            if (candidateStartsAt != currentStartsAt) {
                return if (candidateStartsAt < currentStartsAt) candidate else current
            }
            // Each group has a distinct id, so the result does not depend on the order in which
            // groups are visited.
            return if (candidate.seriesId.toString() < current.seriesId.toString()) candidate else current
        }
    }
}
