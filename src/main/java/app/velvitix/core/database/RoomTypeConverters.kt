/*
 * Converts UUIDs to and from text and Instants to and from epoch milliseconds. Parsing rejects any
 * UUID text that would not be written back unchanged.
 */
package app.velvitix.core.database

import java.time.Instant
import java.util.UUID

/** Conversions for database-only scalar types that Room cannot store directly. */
object RoomTypeConverters {
    fun uuidToString(value: UUID): String = value.toString()

    fun stringToUuid(value: String): UUID {
        val uuid = UUID.fromString(value)
        // UUID.fromString also accepts uppercase hex, so comparing the parsed value with toString
        // rejects such text with IllegalArgumentException.
        require(uuid.toString() == value) { "UUID must use canonical lowercase hyphenated form" }
        return uuid
    }

    /**
     * Drops any sub-millisecond part, and throws ArithmeticException for instants outside the Long
     * millisecond range.
     */
    fun instantToEpochMilliseconds(value: Instant): Long = value.toEpochMilli()

    fun epochMillisecondsToInstant(value: Long): Instant = Instant.ofEpochMilli(value)
}
