package app.velvitix.feature.scheduling.ui

import java.util.UUID

/**
 * Matched to schedule intervals by id, start and end minute together.
 */
data class ScheduleIntervalDraft(
    val id: UUID,
    val startMinute: Int,
    val endMinute: Int,
)
