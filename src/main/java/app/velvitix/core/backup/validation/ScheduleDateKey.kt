/*
 * Combines a schedule ID and a date string, compared by value equality.
 */
package app.velvitix.core.backup.validation

import java.util.UUID

internal data class ScheduleDateKey(
    val scheduleId: UUID,
    val localDate: String,
)
