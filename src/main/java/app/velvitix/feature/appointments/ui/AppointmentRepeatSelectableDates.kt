/*
 * Limits a Material 3 date picker to the days from firstDate to latestDate, both included. Each
 * picker day arrives as UTC milliseconds and is turned into a UTC calendar date, then a
 * ScheduleDate, before it is compared with the bounds.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.material3.SelectableDates
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneOffset

internal class AppointmentRepeatSelectableDates(
    private val firstDate: ScheduleDate,
    private val latestDate: ScheduleDate,
) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        // The millis are read in UTC, not the device zone, so the picker's day is not moved across
        // a date line.
        val pickerDate = try {
            Instant.ofEpochMilli(utcTimeMillis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
        } catch (_: DateTimeException) {
            // Any conversion error makes the day unselectable instead of throwing out of the
            // picker.
            return false
        }
        val date = ScheduleDate.createOrNull(
            year = pickerDate.year,
            month = pickerDate.monthValue,
            day = pickerDate.dayOfMonth,
        ) ?: return false
        // Both ends are included, so firstDate equal to latestDate leaves exactly one day open.
        return date <= latestDate && date >= firstDate
    }

    override fun isSelectableYear(year: Int): Boolean {
        // Only the year is compared: for a range from June 2024 to February 2025, both 2024 and
        // 2025 are offered, and single days are still checked by isSelectableDate.
        return year <= latestDate.year && firstDate.year <= year
    }
}
