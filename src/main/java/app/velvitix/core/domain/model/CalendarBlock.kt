/*
 * Models a titled stretch of time that blocks scheduling until it is soft-deleted by setting
 * deletedAt. The constructor throws on bad data, while createOrNull returns null instead and
 * normalizes the title and note first.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class CalendarBlock(
    val id: UUID,
    val title: String,
    val note: String? = null,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean = false,
    val timeZoneIdentifier: String,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    /**
     * Built anew on every read from startsAt and endsAt, which init guarantees form a non-empty
     * span.
     */
    val interval: InstantInterval
        get() = InstantInterval(startsAt, endsAt)

    val isDeleted: Boolean
        get() = deletedAt != null

    /**
     * Only deletion matters here; isAllDay and the time span do not affect it.
     */
    val blocksScheduling: Boolean
        get() = !isDeleted

    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized" }
        require(DomainText.isNormalizedOptional(note)) { "note must be normalized" }
        require(startsAt < endsAt) { "CalendarBlock interval must be non-empty" }
        require(isValidTimeZoneIdentifier(timeZoneIdentifier)) { "timeZoneIdentifier must be a known timezone" }
    }

    companion object {
        fun createOrNull(
            id: UUID,
            title: String,
            note: String? = null,
            startsAt: Instant,
            endsAt: Instant,
            isAllDay: Boolean = false,
            timeZoneIdentifier: String,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): CalendarBlock? {
            // A start equal to the end counts as empty, so a zero-length block returns null rather
            // than reaching the throwing init check.
            if (startsAt >= endsAt) return null
            if (!isValidTimeZoneIdentifier(timeZoneIdentifier)) return null

            return CalendarBlock(
                id = id,
                title = DomainText.required(title) ?: return null,
                note = DomainText.optional(note),
                startsAt = startsAt,
                endsAt = endsAt,
                isAllDay = isAllDay,
                timeZoneIdentifier = timeZoneIdentifier,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }

        /**
         * Exact match against the region zone IDs known to java.time, so offset strings such as
         * "+02:00" are rejected.
         */
        private fun isValidTimeZoneIdentifier(value: String): Boolean =
            ZoneId.getAvailableZoneIds().contains(value)
    }
}
