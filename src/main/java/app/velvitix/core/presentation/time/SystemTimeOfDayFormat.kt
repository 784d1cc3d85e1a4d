package app.velvitix.core.presentation.time

import android.text.format.DateFormat
import java.util.Locale

/**
 * One-entry cache of the last resolved time format, keyed by its inputs.
 */
private class ResolvedTimeOfDayFormat(
    val locale: Locale,
    val is24Hour: Boolean,
    val format: TimeOfDayFormat,
)

/**
 * The whole entry is replaced by one reference write, so a reader never sees a mix of two entries.
 * Two threads may both miss and both resolve; the last write wins.
 */
@Volatile
private var lastResolved: ResolvedTimeOfDayFormat? = null

/**
 * Resolves the time-of-day format for [locale] and the requested hour cycle.
 *
 * The platform's best pattern for the 12- or 24-hour skeleton is used with the
 * hour field reduced to a single symbol, so hours have no leading zero. The
 * result for the last inputs is cached.
 */
fun systemTimeOfDayFormat(
    locale: Locale,
    is24Hour: Boolean,
): TimeOfDayFormat {
    // Reads the field once, so the check and the return use the same entry.
    val resolved = lastResolved
    if (resolved != null && resolved.is24Hour == is24Hour && resolved.locale == locale) {
        return resolved.format
    }

    val bestPattern = DateFormat.getBestDateTimePattern(
        locale,
        TimeOfDayFormat.skeleton(is24Hour),
    )
    val format = TimeOfDayFormat.ofPattern(
        pattern = TimeOfDayFormat.withSingleDigitHour(bestPattern),
        locale = locale,
    )
    // Only one entry is kept, so calls that alternate locales resolve the pattern again each time.
    lastResolved = ResolvedTimeOfDayFormat(locale, is24Hour, format)
    return format
}
