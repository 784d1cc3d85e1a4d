/*
 * Combines a version ID and a weekday string, compared by value equality.
 */
package app.velvitix.core.backup.validation

import java.util.UUID

internal data class ScheduleWeekdayKey(
    val versionId: UUID,
    val weekday: String,
)
