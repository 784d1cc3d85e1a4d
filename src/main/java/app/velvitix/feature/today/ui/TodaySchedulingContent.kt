/*
 * Bundles a day's calendar blocks, its optional availability and the schedule's time zone.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.DayAvailability

import java.time.ZoneId

data class TodaySchedulingContent(
    val events: List<CalendarBlock>,
    val availability: DayAvailability?,
    val scheduleZoneId: ZoneId,
)
