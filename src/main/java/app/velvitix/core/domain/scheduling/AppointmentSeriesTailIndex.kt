package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.Appointment
import java.time.Instant
import java.util.UUID

/**
 * Answers "is there another open member of this series that starts later?" from
 * an index built in one pass over the members.
 */
object AppointmentSeriesTailIndex {
    /**
     * With this index, hasFollowingOpenMember is always false.
     */
    val EMPTY: Map<UUID, Instant> = emptyMap()

    /**
     * @param now only appointments starting after this instant count as future.
     * @return the latest such start per series.
     */
    fun from(
        members: List<AppointmentSeriesTailMember>,
        now: Instant,
    ): Map<UUID, Instant> =
        buildMap {
            members.forEach { member ->
                val seriesId = member.seriesId ?: return@forEach
                // A member starting exactly at now is not counted as future.
                if (member.startsAt <= now) return@forEach

                val latestStart = get(seriesId)
                if (latestStart == null || member.startsAt > latestStart) put(seriesId, member.startsAt)
            }
        }

    /** Whether [appointment] still has an open member starting after it. */
    fun hasFollowingOpenMember(
        appointment: Appointment,
        index: Map<UUID, Instant>,
    ): Boolean {
        if (!AppointmentSeriesMembership.isOpen(appointment)) return false
        val seriesId = appointment.seriesId ?: return false
        val latestStart = index[seriesId] ?: return false

        // Only the latest future start per series is kept. If that start is after this
        // appointment, at least one member starts later. If it is not, no member does.
        return latestStart > appointment.startsAt
    }
}
