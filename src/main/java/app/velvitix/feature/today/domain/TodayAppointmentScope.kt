/*
 * Builds the today and tomorrow windows around an instant in a given zone. The windows come from
 * the start-of-day instants of three consecutive local dates. If any step cannot produce a date or
 * an instant, the result is null instead of a scope.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.time.ZoneId

data class TodayAppointmentScope(
    val date: ScheduleDate,
    val zoneId: ZoneId,
    val today: InstantInterval,
    val tomorrow: InstantInterval,
    val dayAfterTomorrowStart: Instant,
) {
    /**
     * Only the today window counts here. Starts that fall tomorrow are not included.
     */
    fun containsStart(instant: Instant): Boolean = today.contains(instant)

    companion object {
        fun containingOrNull(instant: Instant, zoneId: ZoneId): TodayAppointmentScope? {
            val date = ScheduleDate.fromInstantOrNull(instant, zoneId) ?: return null
            val tomorrowDate = date.plusDaysOrNull(1) ?: return null
            val afterTomorrowDate = date.plusDaysOrNull(2) ?: return null
            val todayStart = date.startOfDayOrNull(zoneId) ?: return null
            val tomorrowStart = tomorrowDate.startOfDayOrNull(zoneId) ?: return null
            val afterTomorrowStart = afterTomorrowDate.startOfDayOrNull(zoneId) ?: return null
            // Rejects the scope unless the three day starts strictly increase, so neither window
            // is empty or reversed.
            if (todayStart >= tomorrowStart || tomorrowStart >= afterTomorrowStart) return null
            return TodayAppointmentScope(
                date = date,
                zoneId = zoneId,
                today = InstantInterval(todayStart, tomorrowStart),
                tomorrow = InstantInterval(tomorrowStart, afterTomorrowStart),
                dayAfterTomorrowStart = afterTomorrowStart,
            )
        }
    }
}
