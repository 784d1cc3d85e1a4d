/*
 * Plans which new dates a repeating series gains when it is extended. One method works out the
 * first local day a new date may fall on. The other regenerates the schedule from the anchor and
 * keeps only generated starts that are still in the future.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleWeekday

import java.time.Instant
import java.time.ZoneId

/**
 * Plans an additive repeating extension. The first newly generated date is
 * max(local day after anchor, local day after now).
 */
object AppointmentSeriesExtensionPlan {
    fun firstAvailableDayOrNull(
        anchorStartsAt: Instant,
        now: Instant,
        zoneId: ZoneId,
    ): ScheduleDate? {
        // For example, with the anchor on a Monday and now on a Wednesday, afterAnchor is Tuesday
        // and afterNow is Thursday, so Thursday is returned; a failed date conversion returns
        // null.
        val afterAnchor = ScheduleDate.fromInstantOrNull(anchorStartsAt, zoneId)?.plusDaysOrNull(1)
            ?: return null
        val afterNow = ScheduleDate.fromInstantOrNull(now, zoneId)?.plusDaysOrNull(1)
            ?: return null
        return maxOf(afterAnchor, afterNow)
    }

    /**
     * drop(1) discards the first generated start, and the filter keeps only starts strictly after
     * now.
     */
    fun newStartDates(
        anchorStartsAt: Instant,
        weekdays: Set<ScheduleWeekday>,
        endDate: ScheduleDate?,
        now: Instant,
        zoneId: ZoneId,
    ): List<Instant> =
        AppointmentSeriesSchedule
            .startDates(anchorStartsAt, weekdays, endDate, zoneId)
            .drop(1)
            .filter { it > now }
}
