package app.velvitix.core.domain.scheduling

import java.time.Instant
import java.time.ZoneId

/**
 * Computes the schedule shift applied to an appointment series when one of its
 * members is moved to a new start.
 */
object AppointmentSeriesReschedule {
    /**
     * dayDelta is the day offset between the original and new start as read in the zone;
     * minuteOfDay is the new start's time of day. Neither field keeps a zone offset.
     */
    data class Shift(
        val dayDelta: Int,
        val minuteOfDay: Int,
    )

    /**
     * Encodes how the member was moved relative to its own original schedule. The
     * shift carries no date-specific offset except [Shift.dayDelta], so it can be
     * applied to any other member of the same series through
     * [movedStartsAtOrNull].
     *
     * @return null when the day delta or the new minute of day cannot be
     * resolved in [zoneId].
     */
    fun shiftOrNull(
        originalStartsAt: Instant,
        newStartsAt: Instant,
        zoneId: ZoneId,
    ): Shift? {
        val dayDelta = ScheduleWallClock.dayDeltaOrNull(originalStartsAt, newStartsAt, zoneId) ?: return null
        val minuteOfDay = ScheduleWallClock.minuteOfDayOrNull(newStartsAt, zoneId) ?: return null

        return Shift(dayDelta = dayDelta, minuteOfDay = minuteOfDay)
    }

    /**
     * Maps a non-moved member of the series onto its own new schedule.
     *
     * @return null when the member's date, its shifted date, or the instant at
     * [shift]'s minute of day on that date cannot be resolved in [zoneId].
     */
    fun movedStartsAtOrNull(
        memberStartsAt: Instant,
        shift: Shift,
        zoneId: ZoneId,
    ): Instant? {
        val memberDate = ScheduleDate.fromInstantOrNull(memberStartsAt, zoneId) ?: return null
        val movedDate = memberDate.plusDaysOrNull(shift.dayDelta) ?: return null

        // Each member keeps its own date, shifted by dayDelta, but takes the moved member's time
        // of day. With dayDelta 2 and minuteOfDay 870, a Thursday member lands on Saturday at
        // minute 870 of that day.
        return ScheduleWallClock.instantOrNull(shift.minuteOfDay, movedDate, zoneId)
    }
}
