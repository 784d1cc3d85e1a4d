package app.velvitix.core.presentation.time

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Formats wall-clock and instant time text. [pattern] decides hour cycle,
 * leading zeros and meridiem; the locale decides the localized text.
 *
 * Minutes at or past the end of the day are titled [END_OF_DAY_TITLE].
 */
class TimeOfDayFormat private constructor(
    val pattern: String,
    private val locale: Locale,
) {
    /**
     * DateTimeFormatter is immutable, so one instance serves all callers. withZone returns a new
     * formatter.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(pattern, locale)

    /** Wall-clock formatter for [LocalTime] values, without a time zone. */
    fun formatter(): DateTimeFormatter = formatter

    fun formatter(zoneId: ZoneId): DateTimeFormatter = formatter.withZone(zoneId)

    fun title(time: LocalTime): String = formatter.format(time)

    /** Formats [instant] in the given [zoneId]. */
    fun title(instant: Instant, zoneId: ZoneId): String =
        formatter.withZone(zoneId).format(instant)

    fun titleOfMinuteOfDay(minute: Int): String {
        // LocalTime cannot hold 24:00, so 1440 and above map to a fixed title that ignores the
        // pattern and locale.
        if (minute >= END_OF_DAY_MINUTE) return END_OF_DAY_TITLE

        // Negative minutes clamp to midnight. For example, 615 becomes 10:15 under the pattern.
        val valid = minute.coerceAtLeast(0)
        return title(LocalTime.of(valid / MINUTES_PER_HOUR, valid % MINUTES_PER_HOUR))
    }

    /** [datePattern], a separator, then the time pattern, in this format's locale. */
    fun dateTimeFormatter(datePattern: String): DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendPattern(datePattern)
            .appendLiteral(DATE_TIME_SEPARATOR)
            .appendPattern(pattern)
            .toFormatter(locale)

    /** Same as [dateTimeFormatter] with the given [zoneId]. */
    fun dateTimeFormatter(datePattern: String, zoneId: ZoneId): DateTimeFormatter =
        dateTimeFormatter(datePattern).withZone(zoneId)

    /** Localized date of [dateStyle] followed by the time pattern, in the given [zoneId]. */
    fun localizedDateTimeFormatter(dateStyle: FormatStyle, zoneId: ZoneId): DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendLocalized(dateStyle, null)
            .appendLiteral(DATE_TIME_SEPARATOR)
            .appendPattern(pattern)
            .toFormatter(locale)
            .withZone(zoneId)

    companion object {
        const val SKELETON_24_HOUR = "Hm"
        const val SKELETON_12_HOUR = "hm"

        const val END_OF_DAY_MINUTE = 24 * 60

        const val END_OF_DAY_TITLE = "24:00"

        private const val DATE_TIME_SEPARATOR = ", "
        private const val HOUR_SYMBOLS = "HhKk"
        private const val MINUTES_PER_HOUR = 60

        fun skeleton(is24Hour: Boolean): String =
            if (is24Hour) SKELETON_24_HOUR else SKELETON_12_HOUR

        /**
         * Collapses each run of an hour symbol outside quoted text into a
         * single symbol, so the hour is formatted without a leading zero.
         */
        fun withSingleDigitHour(pattern: String): String {
            val result = StringBuilder(pattern.length)
            var quoted = false
            var index = 0
            while (index < pattern.length) {
                val symbol = pattern[index]
                // An escaped quote ('') toggles twice, so the quoted state is unchanged
                // afterwards.
                if (symbol == '\'') quoted = !quoted

                // Only runs of the same letter collapse: "HH:mm" becomes "H:mm" and "hh:mm a"
                // becomes "h:mm a". Letters inside quotes stay as they are.
                if (!quoted && symbol in HOUR_SYMBOLS) {
                    result.append(symbol)
                    while (index + 1 < pattern.length && pattern[index + 1] == symbol) {
                        index++
                    }
                } else {
                    result.append(symbol)
                }
                index++
            }
            return result.toString()
        }

        fun ofPattern(pattern: String, locale: Locale): TimeOfDayFormat =
            TimeOfDayFormat(
                pattern = pattern,
                locale = locale,
            )
    }
}
