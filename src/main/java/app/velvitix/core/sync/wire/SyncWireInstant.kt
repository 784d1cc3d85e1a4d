/*
 * Converts between Instant and a fixed 24-byte UTC text form, raising SyncWireException with
 * reason INVALID_INSTANT and the caller's path on any failure. parse checks the byte length and
 * separator positions first, then reads each numeric field digit by digit, lets ZonedDateTime
 * reject impossible dates, and adds the milliseconds last. format truncates to milliseconds and
 * writes the same layout with zero padding, so its output parses back to the same instant.
 */
package app.velvitix.core.sync.wire

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Canonical UTC instant wire format: `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`, always exactly 24 UTF-8 bytes,
 * always UTC. GMT, offsets, padding-free or variable fractions, lowercase markers, and missing
 * zones are all rejected.
 */
internal object SyncWireInstant {
    private const val CANONICAL_LENGTH = 24

    fun parse(value: String, path: String): Instant {
        // Length is measured in UTF-8 bytes, so any non-ASCII character makes a 24-character
        // string longer than 24 bytes and it fails here.
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (bytes.size != CANONICAL_LENGTH) throw invalid(path)
        if (bytes[4].toInt() != '-'.code || bytes[7].toInt() != '-'.code ||
            bytes[10].toInt() != 'T'.code || bytes[13].toInt() != ':'.code ||
            bytes[16].toInt() != ':'.code || bytes[19].toInt() != '.'.code ||
            bytes[23].toInt() != 'Z'.code
        ) {
            throw invalid(path)
        }
        val year = decimal(bytes, 0, 4, path)
        val month = decimal(bytes, 5, 7, path)
        val day = decimal(bytes, 8, 10, path)
        val hour = decimal(bytes, 11, 13, path)
        val minute = decimal(bytes, 14, 16, path)
        val second = decimal(bytes, 17, 19, path)
        val millis = decimal(bytes, 20, 23, path)
        // Month and day ranges are left to ZonedDateTime.of below, which throws for values like
        // month 13 or February 30; hour 24 and second 60 are rejected here.
        if (year < 1 || hour > 23 || minute > 59 || second > 59) throw invalid(path)
        val instant = try {
            ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC)
                .toInstant()
        } catch (error: DateTimeException) {
            throw invalid(path)
        }
        // Three digits give 0..999 ms, so they never reach the next second; for example, .045 adds
        // 45 ms to the whole-second instant.
        return instant.plusMillis(millis.toLong())
    }

    fun format(value: Instant, path: String): String {
        // Truncate to millisecond precision; the canonical form carries exactly three fraction digits.
        val millisInstant = try {
            // toEpochMilli drops digits below a millisecond, so 10:00:00.123456789 becomes
            // 10:00:00.123. It throws ArithmeticException when the millisecond count overflows a
            // Long.
            Instant.ofEpochMilli(value.toEpochMilli())
        } catch (error: ArithmeticException) {
            throw invalid(path)
        }
        val utc = millisInstant.atZone(ZoneOffset.UTC)
        // Years outside 1..9999 would need a sign or more than four digits, which breaks the fixed
        // 24-byte layout that parse requires.
        if (utc.year < 1 || utc.year > 9999) throw invalid(path)
        val output = StringBuilder(CANONICAL_LENGTH)
        appendPadded(output, utc.year, 4)
        output.append('-')
        appendPadded(output, utc.monthValue, 2)
        output.append('-')
        appendPadded(output, utc.dayOfMonth, 2)
        output.append('T')
        appendPadded(output, utc.hour, 2)
        output.append(':')
        appendPadded(output, utc.minute, 2)
        output.append(':')
        appendPadded(output, utc.second, 2)
        output.append('.')
        appendPadded(output, utc.nano / 1_000_000, 3)
        output.append('Z')
        return output.toString()
    }

    private fun appendPadded(output: StringBuilder, value: Int, digits: Int) {
        val text = value.toString()
        repeat(digits - text.length) { output.append('0') }
        output.append(text)
    }

    private fun decimal(bytes: ByteArray, start: Int, end: Int, path: String): Int {
        var value = 0
        for (index in start until end) {
            // Kotlin byte subtraction yields an Int, so a sign, space or letter lands outside
            // 0..9; for example, '+' is 43 - 48 = -5.
            val digit = bytes[index] - '0'.code.toByte()
            if (digit !in 0..9) throw invalid(path)
            value = value * 10 + digit
        }
        return value
    }

    private fun invalid(path: String): SyncWireException {
        return SyncWireException(SyncWireException.Reason.INVALID_INSTANT, path)
    }
}
