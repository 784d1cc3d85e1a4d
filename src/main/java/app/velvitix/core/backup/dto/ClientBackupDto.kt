package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from backup JSON and still decode; birthday and the
 * audit timestamps are encoded timestamps.
 */
@Serializable
data class ClientBackupDto(
    val id: String,
    val name: String,
    val phone: String? = null,
    val importantInfo: String? = null,
    val note: String? = null,
    val birthday: String? = null,
    val source: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val archivedAt: String? = null,
)
