/*
 * A kotlinx-serializable package usage record whose timestamps are all plain strings.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Input missing note or deletedAt decodes them as null through their defaults.
 */
@Serializable
data class PackageUsageBackupDto(
    val id: String,
    val packageId: String,
    val appointmentId: String,
    val units: Int,
    val usedAt: String,
    val note: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null
)
