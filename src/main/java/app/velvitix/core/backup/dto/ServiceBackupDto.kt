/*
 * Serializable record of one service, with timestamps as strings and optional price and archive
 * time.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Defaults of null let decoding succeed when price or archivedAt is absent.
 */
@Serializable
data class ServiceBackupDto(
    val id: String,
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long? = null,
    val createdAt: String,
    val updatedAt: String,
    val archivedAt: String? = null
)
