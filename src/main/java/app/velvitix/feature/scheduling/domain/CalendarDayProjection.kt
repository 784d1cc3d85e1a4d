/*
 * Holds one calendar day's date, today flag, markers and optional availability, and exposes that
 * availability's two fractions directly.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.ScheduleDate

data class CalendarDayProjection(
    val date: ScheduleDate,
    val isToday: Boolean,
    val markers: CalendarDayMarkers,
    val availability: DayAvailability?
) {
    /**
     * Null whenever availability is null, as is loadFraction below.
     */
    val occupiedFraction: Double?
        get() = availability?.occupiedFraction
    val loadFraction: Double?
        get() = availability?.loadFraction
}
