/*
 * Holds one work schedule's fields, all as strings, for kotlinx serialization.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Because deletedAt defaults to null, decoding accepts input that omits it.
 */
@Serializable
data class WorkScheduleBackupDto(
    val id: String,
    val timeZoneIdentifier: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
