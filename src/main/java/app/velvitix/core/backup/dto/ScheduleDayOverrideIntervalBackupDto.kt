/*
 * Serializable backup record holding a start and end minute, an owning override id and timestamps.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * When deletedAt is absent from the input, decoding falls back to its null default.
 */
@Serializable
data class ScheduleDayOverrideIntervalBackupDto(
    val id: String,
    val dayOverrideId: String,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
