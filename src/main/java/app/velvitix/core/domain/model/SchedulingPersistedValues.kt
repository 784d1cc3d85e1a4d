/*
 * Validates the date strings and minute ranges that the schedule models persist.
 */
package app.velvitix.core.domain.model

import java.time.LocalDate
import java.time.format.DateTimeParseException

object SchedulingPersistedValues {
    private const val LOCAL_DATE_LENGTH = 10
    private const val MIN_CANONICAL_YEAR = 1
    private const val MAX_CANONICAL_YEAR = 9999

    const val MIN_START_MINUTE = 0
    const val MAX_START_MINUTE = 1439
    const val MIN_END_MINUTE = 1
    const val MAX_END_MINUTE = 1440

    fun isCanonicalLocalDate(value: String): Boolean {
        if (value.length != LOCAL_DATE_LENGTH) return false
        if (value[4] != '-' || value[7] != '-') return false

        // Every position other than the two dashes must be an ASCII digit, so signs and non-ASCII
        // digits are rejected before parsing.
        value.forEachIndexed { index, char ->
            when (index) {
                4, 7 -> Unit
                else -> if (char !in '0'..'9') return false
            }
        }

        // Parsing rejects impossible dates such as 2023-02-30. The toString round trip requires
        // LocalDate's own form, and the year range excludes 0000.
        return try {
            val parsed = LocalDate.parse(value)
            parsed.year in MIN_CANONICAL_YEAR..MAX_CANONICAL_YEAR &&
                parsed.toString() == value
        } catch (_: DateTimeParseException) {
            false
        }
    }

    /**
     * Example: 0 to 1440 covers the whole day; a range may end at midnight but never start there.
     */
    fun isValidMinuteRange(startMinute: Int, endMinute: Int): Boolean {
        return startMinute in MIN_START_MINUTE..MAX_START_MINUTE &&
            endMinute in MIN_END_MINUTE..MAX_END_MINUTE &&
            startMinute < endMinute
    }
}
