package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Half-open range of minutes within a local workday, ordered by start and then end minute.
 *
 * @property startMinute -- Start minute of the local time range, from 0 through endMinute-1.
 * @property endMinute -- Exclusive end minute of the local time range, from startMinute+1 through 1440.
 */
data class LocalTimeRange(
    val startMinute: Int,
    val endMinute: Int,
) : Comparable<LocalTimeRange> {

    /**
     * Direct construction throws on an invalid range; createOrNull runs the same check first, so
     * it returns null instead.
     */
    init {
        require(isValid(startMinute, endMinute)) {
            "LocalTimeRange must satisfy 0 <= startMinute < endMinute <= $MINUTE_END_EXCLUSIVE"
        }
    }

    override fun compareTo(other: LocalTimeRange): Int {
        return compareValuesBy(this, other, LocalTimeRange::startMinute, LocalTimeRange::endMinute)
    }

    fun toInstantIntervalOrNull(date: ScheduleDate, zoneId: ZoneId): InstantInterval? {
        val start = date.instantAtMinuteOrNull(startMinute, zoneId) ?: return null
        val end = date.instantAtMinuteOrNull(endMinute, zoneId) ?: return null

        // Zone gaps can reorder the two instants. For example, 02:30–03:00 on a day whose clocks
        // jump from 02:00 to 03:00 moves the start to 03:30, after the 03:00 end, so the range
        // yields null.
        return if (start < end) InstantInterval(start, end) else null
    }

    companion object {
        private const val MINUTE_START = 0
        private const val MINUTE_END_EXCLUSIVE = 1_440
        private const val MINUTES_PER_HOUR = 60

        /**
         * Creates a value when the supplied range is valid and falls inside the supported local workday.
         *
         * @param startMinute -- Start minute of the local time range, from 0 through endMinute-1.
         * @param endMinute -- Exclusive end minute of the local time range, from startMinute+1 through 1440.
         *
         * @return -- Created value, or null when the supplied arguments are not valid for the value.
         */
        fun createOrNull(startMinute: Int, endMinute: Int): LocalTimeRange? {
            return if (isValid(startMinute, endMinute)) LocalTimeRange(startMinute, endMinute) else null
        }

        /**
         * Merges overlapping or touching ranges into a sorted list of disjoint ranges.
         *
         * @param ranges -- Ranges involved in the calculation.
         *
         * @return -- List containing the derived items.
         */
        fun union(ranges: List<LocalTimeRange>): List<LocalTimeRange> {
            // Sorting by start and then end lets one pass merge everything. Each range only needs
            // comparing with the range built so far.
            val sorted = ranges.sorted()
            val first = sorted.firstOrNull() ?: return emptyList()
            val merged = mutableListOf<LocalTimeRange>()
            var current = first

            for (next in sorted.drop(1)) {
                // Uses <= so touching ranges merge, e.g. 60–120 and 120–180 become 60–180. maxOf
                // keeps a contained range from shrinking the end: 60–300 then 120–180 stays
                // 60–300.
                if (next.startMinute <= current.endMinute) {
                    current = LocalTimeRange(
                        startMinute = current.startMinute,
                        endMinute = maxOf(current.endMinute, next.endMinute),
                    )
                } else {
                    merged += current
                    current = next
                }
            }

            merged += current
            return merged.toList()
        }

        /**
         * Resolves value from minute or null.
         *
         * @receiver -- Local calendar date used by the schedule operation.
         * @param minute -- Minute value used by the scheduling calculation.
         * @param zoneId -- Time zone used to interpret schedule dates.
         *
         * @return -- Instant, or null when the value is unavailable.
         */
        private fun ScheduleDate.instantAtMinuteOrNull(minute: Int, zoneId: ZoneId): Instant? {
            return try {
                val localDate = LocalDate.of(year, month, day)
                // LocalTime cannot hold hour 24, so minute 1440 maps to the start of the next day.
                // atStartOfDay also gives the first valid time when midnight falls in a zone gap.
                if (minute == MINUTE_END_EXCLUSIVE) {
                    localDate
                        .plusDays(1)
                        .atStartOfDay(zoneId)
                        .toInstant()
                } else {
                    localDate
                        .atTime(LocalTime.of(minute / MINUTES_PER_HOUR, minute % MINUTES_PER_HOUR))
                        .atZone(zoneId)
                        .toInstant()
                }
            } catch (_: DateTimeException) {
                null
            } catch (_: ArithmeticException) {
                null
            }
        }

        /**
         * Checks whether valid.
         *
         * @param startMinute -- Start minute of the local time range, from 0 through endMinute-1.
         * @param endMinute -- Exclusive end minute of the local time range, from startMinute+1 through 1440.
         *
         * @return -- True when valid; false otherwise.
         */
        private fun isValid(startMinute: Int, endMinute: Int): Boolean {
            // The first test already forces start < end and start >= 0. The second caps end at
            // 1440. So (0, 1440) is valid, while (10, 10) and (-1, 5) are not.
            return startMinute in MINUTE_START until endMinute && endMinute in (startMinute + 1)..MINUTE_END_EXCLUSIVE
        }
    }
}
