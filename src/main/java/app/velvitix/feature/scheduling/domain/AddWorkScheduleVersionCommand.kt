/*
 * Bundles the inputs for adding one dated, time-zoned version with weekly intervals to a schedule.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class AddWorkScheduleVersionCommand(
    val scheduleId: UUID,
    val versionId: UUID,
    val effectiveFromLocalDate: String,
    val timeZoneIdentifier: String,
    val weeklyIntervals: List<WeeklyScheduleIntervalCommand>,
)
