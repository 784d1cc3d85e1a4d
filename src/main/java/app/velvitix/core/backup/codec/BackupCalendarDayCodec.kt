/*
 * Converts between strict "yyyy-MM-dd" calendar-day text and the Instant at the start of that day
 * in DomainTime.PACKAGE_DAY_ZONE. Parsing checks the shape, reads each field as ASCII digits and
 * builds a LocalDate. It then re-encodes that date and keeps it only when the text matches the
 * input exactly. Formatting uses the same encoder, so both directions share one canonical form,
 * limited to years 1..9999, and every failure gives null or false instead of throwing.
 */
package app.velvitix.core.backup.codec

import app.velvitix.core.domain.time.DomainTime
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate

object BackupCalendarDayCodec {

    /**
     * For example, "2024-03-05" becomes midnight of 5 March 2024 in PACKAGE_DAY_ZONE, and any
     * non-canonical text gives null.
     */
    fun parseOrNull(value: String): Instant? {
        return canonicalDateOrNull(value)
            ?.atStartOfDay(DomainTime.PACKAGE_DAY_ZONE)
            ?.toInstant()
    }

    /**
     * Takes the date the instant falls on in PACKAGE_DAY_ZONE. If that zoned date can't be
     * computed, or its year is outside 1..9999, the result is null.
     */
    fun formatOrNull(packageDay: Instant): String? {
        return try {
            encodeOrNull(packageDay.atZone(DomainTime.PACKAGE_DAY_ZONE).toLocalDate())
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }

    fun isCanonical(value: String): Boolean {
        return canonicalDateOrNull(value) != null
    }

    // Accepts only strict "yyyy-MM-dd" values that re-encode to the same text.
    private fun canonicalDateOrNull(value: String): LocalDate? {
        // The shape must be exactly ten characters with '-' at indexes 4 and 7, so "2024-3-05"
        // fails before any digit is read.
        if (value.length != CANONICAL_LENGTH || value[YEAR_SEPARATOR_INDEX] != SEPARATOR || value[MONTH_SEPARATOR_INDEX] != SEPARATOR) {
            return null
        }

        val year = asciiNumberOrNull(value, startIndex = 0, endIndex = YEAR_DIGITS) ?: return null
        val month = asciiNumberOrNull(value, startIndex = YEAR_SEPARATOR_INDEX + 1, endIndex = MONTH_SEPARATOR_INDEX) ?: return null
        val day = asciiNumberOrNull(value, startIndex = MONTH_SEPARATOR_INDEX + 1, endIndex = CANONICAL_LENGTH) ?: return null
        // Digit-only fields can still be out of range, as in "2023-02-30" or month 13;
        // LocalDate.of throws for these and the date becomes null.
        val date = try {
            LocalDate.of(year, month, day)
        } catch (e: DateTimeException) {
            return null
        }

        // The round trip rejects parsable text outside the supported years: "0000-01-01" gives
        // year 0, encodeOrNull returns null, and null never equals the input.
        return date.takeIf { encodeOrNull(it) == value }
    }

    private fun encodeOrNull(date: LocalDate): String? {
        return if (date.year in FIRST_SUPPORTED_YEAR..LAST_SUPPORTED_YEAR) {
            buildString(CANONICAL_LENGTH) {
                append(date.year.padded(YEAR_DIGITS))
                append(SEPARATOR)
                append(date.monthValue.padded(MONTH_DAY_DIGITS))
                append(SEPARATOR)
                append(date.dayOfMonth.padded(MONTH_DAY_DIGITS))
            }
        } else {
            null
        }
    }

    /**
     * Only ASCII '0'..'9' count as digits. No field is longer than four digits, so the value stays
     * at or below 9999 and can't overflow.
     */
    private fun asciiNumberOrNull(value: String, startIndex: Int, endIndex: Int): Int? {
        var number = 0
        for (index in startIndex until endIndex) {
            val code = value[index].code
            if (code !in '0'.code..'9'.code) return null
            number = number * DECIMAL_RADIX + (code - '0'.code)
        }
        return number
    }

    /**
     * For example, month 3 at width 2 gives "03", and year 42 at width 4 gives "0042".
     */
    private fun Int.padded(width: Int): String {
        return toString().padStart(width, '0')
    }

    private const val FIRST_SUPPORTED_YEAR = 1
    private const val LAST_SUPPORTED_YEAR = 9999
    private const val CANONICAL_LENGTH = 10
    private const val YEAR_DIGITS = 4
    private const val MONTH_DAY_DIGITS = 2
    private const val YEAR_SEPARATOR_INDEX = 4
    private const val MONTH_SEPARATOR_INDEX = 7
    private const val SEPARATOR = '-'
    private const val DECIMAL_RADIX = 10
}
