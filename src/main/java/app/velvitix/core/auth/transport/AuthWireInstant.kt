/*
 * Parses a strict UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ, with an optional fraction of
 * exactly six digits, into an Instant. The length and separator bytes are checked first. A local
 * decimal helper then reads each digit field, and after that the ranges and the calendar date are
 * checked. Any failure throws AuthWireValueException naming "instant".
 */
package app.velvitix.core.auth.transport

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

object AuthWireInstant {
    @Throws(AuthWireValueException::class)
    fun parse(value: String): Instant {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Only 20 bytes (no fraction) or 27 bytes (a dot plus six digits after the seconds) are
        // accepted.
        val hasFraction = bytes.size == 27
        if (bytes.size != 20 && !hasFraction) throw AuthWireValueException("instant")
        if (
            bytes[4] != '-'.code.toByte() ||
                bytes[7] != '-'.code.toByte() ||
                bytes[10] != 'T'.code.toByte() ||
                bytes[13] != ':'.code.toByte() ||
                bytes[16] != ':'.code.toByte() ||
                bytes[bytes.lastIndex] != 'Z'.code.toByte() ||
                (hasFraction && bytes[19] != '.'.code.toByte())
        ) throw AuthWireValueException("instant")
        fun decimal(from: Int, until: Int): Int {
            var result = 0
            for (index in from until until) {
                val digit = bytes[index].toInt() - '0'.code
                if (digit !in 0..9) throw AuthWireValueException("instant")
                result = result * 10 + digit
            }
            return result
        }
        val year = decimal(0, 4)
        val month = decimal(5, 7)
        val day = decimal(8, 10)
        val hour = decimal(11, 13)
        val minute = decimal(14, 16)
        val second = decimal(17, 19)
        if (
            year !in 1..9999 ||
                month !in 1..12 ||
                day !in 1..31 ||
                hour !in 0..23 ||
                minute !in 0..59 ||
                second !in 0..59
        ) throw AuthWireValueException("instant")
        // Days up to 31 pass the range check, so ZonedDateTime.of is what rejects a day past the
        // end of its month.
        val instant = try {
            ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC).toInstant()
        } catch (_: DateTimeException) {
            throw AuthWireValueException("instant")
        }
        if (!hasFraction) return instant
        // The six digits are microseconds: ".000250" gives 250 × 1000 = 250000 nanoseconds.
        return instant.plusNanos(decimal(20, 26).toLong() * 1_000L)
    }
}
