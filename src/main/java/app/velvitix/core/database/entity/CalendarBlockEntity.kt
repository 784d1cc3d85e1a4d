/*
 * Immutable record of a titled span from startsAt to endsAt, with an all-day flag and zone
 * identifier; note and deletedAt default to null.
 */
package app.velvitix.core.database.entity

import java.time.Instant
import java.util.UUID

data class CalendarBlockEntity(
    val id: UUID,
    val title: String,
    val note: String? = null,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
    val timeZoneIdentifier: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant? = null,
)
