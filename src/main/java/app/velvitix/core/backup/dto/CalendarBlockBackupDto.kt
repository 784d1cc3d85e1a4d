/*
 * Holds one calendar block for backups, with every timestamp and the time zone kept as plain
 * strings.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, missing note or deletedAt fields fall back to null.
 */
@Serializable
data class CalendarBlockBackupDto(
    val id: String,
    val title: String,
    val note: String? = null,
    val startsAt: String,
    val endsAt: String,
    val isAllDay: Boolean,
    val timeZoneIdentifier: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null
)
