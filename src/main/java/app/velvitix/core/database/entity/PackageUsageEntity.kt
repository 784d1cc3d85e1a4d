/*
 * Immutable record tying a package ID to an appointment ID; units defaults to one and deletedAt to
 * null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class PackageUsageEntity(
    val id: UUID,
    val packageId: UUID,
    val appointmentId: UUID,
    val units: Int = 1,
    val usedAt: Instant,
    val note: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null,
)
