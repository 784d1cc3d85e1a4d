/*
 * Models a work schedule tied to a time zone and accepts only identifiers listed by
 * ZoneId.getAvailableZoneIds(). The constructor throws IllegalArgumentException for an unknown
 * identifier, while createOrNull checks first and returns null instead.
 */
package app.velvitix.core.domain.model

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class WorkSchedule(
    val id: UUID,
    val timeZoneIdentifier: String,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    val isDeleted: Boolean
        get() = deletedAt != null

    init {
        require(isValidTimeZoneIdentifier(timeZoneIdentifier)) {
            "timeZoneIdentifier must be a known timezone"
        }
    }

    companion object {
        fun createOrNull(
            id: UUID,
            timeZoneIdentifier: String,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): WorkSchedule? {
            if (!isValidTimeZoneIdentifier(timeZoneIdentifier)) return null
            return WorkSchedule(
                id = id,
                timeZoneIdentifier = timeZoneIdentifier,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }

        /**
         * This is an exact set lookup, so case matters and fixed offsets such as "+02:00" are
         * rejected. The set also depends on the JVM's time-zone data.
         */
        private fun isValidTimeZoneIdentifier(value: String): Boolean =
            ZoneId.getAvailableZoneIds().contains(value)
    }
}
