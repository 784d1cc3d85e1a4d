/*
 * Holds a calendar date limited to years 1 through 9999 and converts it to and from LocalDate,
 * yyyy-MM-dd text, zoned instants and weekdays. The constructor throws on invalid input, while the
 * factories and arithmetic return null.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleWeekday
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class ScheduleDate(
    val year: Int,
    val month: Int,
    val day: Int,
) : Comparable<ScheduleDate> {

    /**
     * The year range is checked before LocalDate.of, so year 0 fails here even though LocalDate
     * accepts it; ScheduleDate(2023, 2, 29) also throws because 2023 is not a leap year.
     */
    init {
        require(localDateOrNull(year, month, day) != null) {
            "ScheduleDate must be a valid Gregorian date in years $MIN_YEAR..$MAX_YEAR"
        }
    }

    /**
     * Each part is zero-padded, so ScheduleDate(987, 3, 5) yields 0987-03-05; the year cap keeps
     * the result at exactly ten characters, the form fromCanonicalOrNull parses.
     */
    val canonicalValue: String
        get() = buildString(CANONICAL_LENGTH) {
            append(year.toString().padStart(YEAR_LENGTH, '0'))
            append('-')
            append(month.toString().padStart(MONTH_OR_DAY_LENGTH, '0'))
            append('-')
            append(day.toString().padStart(MONTH_OR_DAY_LENGTH, '0'))
        }

    val weekday: ScheduleWeekday
        get() = when (toLocalDate().dayOfWeek) {
            DayOfWeek.MONDAY -> ScheduleWeekday.MONDAY
            DayOfWeek.TUESDAY -> ScheduleWeekday.TUESDAY
            DayOfWeek.WEDNESDAY -> ScheduleWeekday.WEDNESDAY
            DayOfWeek.THURSDAY -> ScheduleWeekday.THURSDAY
            DayOfWeek.FRIDAY -> ScheduleWeekday.FRIDAY
            DayOfWeek.SATURDAY -> ScheduleWeekday.SATURDAY
            DayOfWeek.SUNDAY -> ScheduleWeekday.SUNDAY
        }

    override fun compareTo(other: ScheduleDate): Int =
        compareValuesBy(this, other, ScheduleDate::year, ScheduleDate::month, ScheduleDate::day)

    /**
     * Gives the zone's first instant of that day, which can be later than midnight when a clock
     * change skips it.
     */
    fun startOfDayOrNull(zoneId: ZoneId): Instant? = try {
        toLocalDate().atStartOfDay(zoneId).toInstant()
    } catch (e: DateTimeException) {
        null
    } catch (e: ArithmeticException) {
        null
    }

    /**
     * Returns null both when the shifted date leaves years 1..9999 and when LocalDate throws;
     * 9999-12-31 plus 1 gives year 10000, which is rejected.
     */
    fun plusDaysOrNull(days: Int): ScheduleDate? = try {
        fromLocalDateOrNull(toLocalDate().plusDays(days.toLong()))
    } catch (e: DateTimeException) {
        null
    } catch (e: ArithmeticException) {
        null
    }

    override fun toString(): String = canonicalValue

    internal fun toLocalDate(): LocalDate = LocalDate.of(year, month, day)

    companion object {
        private const val MIN_YEAR = 1
        private const val MAX_YEAR = 9999
        private const val CANONICAL_LENGTH = 10
        private const val YEAR_LENGTH = 4
        private const val MONTH_OR_DAY_LENGTH = 2

        fun createOrNull(year: Int, month: Int, day: Int): ScheduleDate? =
            localDateOrNull(year, month, day)?.let(::fromLocalDate)

        fun fromCanonicalOrNull(value: String): ScheduleDate? {
            // Only four digits, dash, two digits, dash, two digits gets past these checks, so
            // signs and spaces never reach toInt; createOrNull then rejects impossible dates such
            // as 2024-02-30.
            if (value.length != CANONICAL_LENGTH || value[4] != '-' || value[7] != '-') return null
            value.indices.forEach { index ->
                if (index != 4 && index != 7 && value[index] !in '0'..'9') return null
            }
            return createOrNull(
                year = value.substring(0, YEAR_LENGTH).toInt(),
                month = value.substring(5, 7).toInt(),
                day = value.substring(8, 10).toInt(),
            )
        }

        // The date depends on the zone, so one instant can map to different dates in different
        // zones.
        fun fromInstantOrNull(instant: Instant, zoneId: ZoneId): ScheduleDate? = try {
            instant.atZone(zoneId).toLocalDate().let(::fromLocalDateOrNull)
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }

        private fun fromLocalDateOrNull(value: LocalDate): ScheduleDate? =
            value.takeIf { it.year in MIN_YEAR..MAX_YEAR }?.let(::fromLocalDate)

        private fun fromLocalDate(value: LocalDate): ScheduleDate =
            ScheduleDate(value.year, value.monthValue, value.dayOfMonth)

        private fun localDateOrNull(year: Int, month: Int, day: Int): LocalDate? {
            if (year !in MIN_YEAR..MAX_YEAR) return null
            return try {
                LocalDate.of(year, month, day)
            } catch (e: DateTimeException) {
                null
            }
        }
    }
}
