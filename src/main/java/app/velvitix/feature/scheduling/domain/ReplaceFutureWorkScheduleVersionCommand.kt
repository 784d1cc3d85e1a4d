/*
 * Immutable request to replace a source schedule version with a new version id from a date string,
 * carrying weekly intervals.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class ReplaceFutureWorkScheduleVersionCommand(
    val scheduleId: UUID,
    val sourceVersionId: UUID,
    val replacementVersionId: UUID,
    val effectiveFromLocalDate: String,
    val weeklyIntervals: List<WeeklyScheduleIntervalCommand>,
)
