package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Запись для бэкапа. Необязательные поля nullable и по умолчанию null.
 */
@Serializable
data class AppointmentBackupDto(
    val id: String,
    val clientId: String,
    val startsAt: String,
    val durationMinutes: Int,
    val serviceName: String? = null,
    val priceMinor: Long? = null,
    val note: String? = null,
    val plannedPackageId: String? = null,
    val seriesId: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null,
)
