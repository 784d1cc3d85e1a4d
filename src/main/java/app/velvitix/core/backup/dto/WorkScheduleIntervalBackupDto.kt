/*
 * Serializable backup record for one weekday interval of a schedule version.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Since deletedAt defaults to null, input without that key still decodes.
 */
@Serializable
data class WorkScheduleIntervalBackupDto(
    val id: String,
    val scheduleVersionId: String,
    val weekday: String,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
