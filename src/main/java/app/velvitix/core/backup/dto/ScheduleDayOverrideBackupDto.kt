/*
 * Holds one schedule day override as a serializable backup record, keeping dates and timestamps as
 * plain strings.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * deletedAt has a default of null, so input that lacks that key still decodes.
 */
@Serializable
data class ScheduleDayOverrideBackupDto(
    val id: String,
    val workScheduleId: String,
    val localDate: String,
    val kind: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
