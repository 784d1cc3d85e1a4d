/*
 * Links a UUID in workScheduleId to an effective-from date kept as a string, with creation, update
 * and optional deletion times.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class WorkScheduleVersionEntity(
    val id: UUID,
    val workScheduleId: UUID,
    val effectiveFromLocalDate: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null
)
