/*
 * Holds one interval of a schedule day override as start and end minutes, with timestamps and
 * optional deletion time.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class ScheduleDayOverrideIntervalEntity(
    val id: UUID,
    val dayOverrideId: UUID,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null
)
