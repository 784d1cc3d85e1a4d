/*
 * Holds one client package as immutable values, with its status kept as a raw string.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

/**
 * Status defaults to active; prior used units, reference price and all three dates default to
 * null.
 */
data class ClientPackageEntity(
    val id: UUID,
    val clientId: UUID,
    val title: String,
    val totalUnits: Int,
    val priorUsedUnits: Int? = null,
    val referencePriceMinor: Long? = null,
    val purchasedAt: Instant? = null,
    val startsAt: Instant? = null,
    val expiresAt: Instant? = null,
    val statusRawValue: String = "active",
    val createdAt: Instant,
    val updatedAt: Instant
)
