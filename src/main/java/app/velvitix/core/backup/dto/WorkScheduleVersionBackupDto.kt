package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Serializable backup record; deletedAt defaults to null, so input without that key still decodes.
 */
@Serializable
data class WorkScheduleVersionBackupDto(
    val id: String,
    val workScheduleId: String,
    val effectiveFromLocalDate: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
