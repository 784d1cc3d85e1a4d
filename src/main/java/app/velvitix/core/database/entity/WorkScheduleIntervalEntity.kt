/*
 * Holds a weekday value kept as raw text with its start and end minutes as integers, plus a UUID
 * in scheduleVersionId and creation, update and optional deletion times.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class WorkScheduleIntervalEntity(
    val id: UUID,
    val scheduleVersionId: UUID,
    val weekdayRawValue: String,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null
)
