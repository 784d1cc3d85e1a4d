/*
 * Immutable per-date entry for a work schedule; the date and kind are kept as raw strings.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class ScheduleDayOverrideEntity(
    val id: UUID,
    val workScheduleId: UUID,
    val localDate: String,
    val kindRawValue: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null,
)
