/*
 * Parses and formats calendar days strictly as yyyy-MM-dd, raising INVALID_CALENDAR_DAY with the
 * caller's path. parse builds a LocalDate, then formats it back and compares, so format defines
 * the canonical form.
 */
package app.velvitix.core.sync.wire

import java.time.DateTimeException
import java.time.LocalDate

internal object SyncWireCalendarDay {
    private const val CANONICAL_LENGTH = 10

    fun parse(value: String, path: String): LocalDate {
        // Checking length and dash positions first keeps the fixed-offset digit reads inside the
        // string.
        if (value.length != CANONICAL_LENGTH || value[4] != '-' || value[7] != '-') {
            throw invalid(path)
        }
        val year = asciiNumber(value, 0, 4, path)
        val month = asciiNumber(value, 5, 7, path)
        val day = asciiNumber(value, 8, CANONICAL_LENGTH, path)
        val date = try {
            LocalDate.of(year, month, day)
        } catch (cause: DateTimeException) {
            throw invalid(path)
        }
        // Reject values that parse but are not in canonical form.
        if (format(date, path) != value) throw invalid(path)
        return date
    }

    fun format(value: LocalDate, path: String): String {
        // Year 0000 passes parse's digit checks and LocalDate.of but fails here.
        if (value.year !in 1..9999) throw invalid(path)
        return StringBuilder(CANONICAL_LENGTH)
            .append(value.year.toString().padStart(4, '0'))
            .append('-')
            .append(value.monthValue.toString().padStart(2, '0'))
            .append('-')
            .append(value.dayOfMonth.toString().padStart(2, '0'))
            .toString()
    }

    private fun asciiNumber(value: String, startIndex: Int, endIndex: Int, path: String): Int {
        var result = 0
        for (index in startIndex until endIndex) {
            val character = value[index]
            // Only ASCII digits pass, not other Unicode digits.
            if (character < '0' || character > '9') throw invalid(path)
            // For "2024": 2, 20, 202, 2024.
            result = result * 10 + (character - '0')
        }
        return result
    }

    private fun invalid(path: String): SyncWireException =
        SyncWireException(SyncWireException.Reason.INVALID_CALENDAR_DAY, path)
}
