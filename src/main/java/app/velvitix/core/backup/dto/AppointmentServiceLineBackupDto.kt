/*
 * Serializable record of one service line within an appointment, with timestamps kept as strings.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * Only serviceId and priceMinor have defaults, so they alone may be missing from decoded input,
 * becoming null.
 */
@Serializable
data class AppointmentServiceLineBackupDto(
    val id: String,
    val appointmentId: String,
    val serviceId: String? = null,
    val title: String,
    val durationMinutes: Int,
    val priceMinor: Long? = null,
    val sortIndex: Long,
    val createdAt: String,
    val updatedAt: String,
)
