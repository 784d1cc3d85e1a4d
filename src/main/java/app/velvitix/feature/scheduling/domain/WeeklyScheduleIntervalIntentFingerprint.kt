/*
 * Holds the same four interval fields as a value; data-class equality compares all four.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class WeeklyScheduleIntervalIntentFingerprint(
    val id: UUID,
    val weekdayRawValue: String,
    val startMinute: Int,
    val endMinute: Int,
)
