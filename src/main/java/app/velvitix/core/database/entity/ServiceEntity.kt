/*
 * Holds a service's title, default duration in minutes, optional minor-unit price, timestamps and
 * optional archive time.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class ServiceEntity(
    val id: UUID,
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val archivedAt: Instant? = null
)
