/*
 * Holds one client package as a serializable backup record, with timestamps kept as plain strings
 * and optional fields defaulting to null.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional during decoding, so input lacking them still parses.
 */
@Serializable
data class ClientPackageBackupDto(
    val id: String,
    val clientId: String,
    val title: String,
    val totalUnits: Int,
    val priorUsedUnits: Int? = null,
    val referencePriceMinor: Long? = null,
    val purchasedAt: String? = null,
    val startsAt: String? = null,
    val expiresAt: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String
)
