/*
 * Holds one weekly interval: an id, a weekday raw string, and start and end minutes, with no
 * validation.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class WeeklyScheduleIntervalCommand(
    val id: UUID,
    val weekdayRawValue: String,
    val startMinute: Int,
    val endMinute: Int,
)
