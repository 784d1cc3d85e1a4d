/*
 * Stores a schedule's time zone identifier with its creation, update and optional deletion times;
 * deletedAt defaults to null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class WorkScheduleEntity(
    val id: UUID,
    val timeZoneIdentifier: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null
)
