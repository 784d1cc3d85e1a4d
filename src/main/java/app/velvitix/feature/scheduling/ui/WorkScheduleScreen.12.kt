package app.velvitix.feature.scheduling.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

@Composable
private fun workScheduleValidationText(
    validation: WorkScheduleDraftValidation,
    locale: Locale
): String? {
    // Valid maps to null, meaning no message is shown. DuplicateIntervalId names no weekday and
    // falls back to a generic invalid-draft message.
    return when (validation) {
        WorkScheduleDraftValidation.Valid -> null
        WorkScheduleDraftValidation.UnsupportedTimeZone ->
            stringResource(R.string.work_schedule_validation_unsupported_timezone)
        WorkScheduleDraftValidation.NoWorkingDay ->
            stringResource(R.string.work_schedule_validation_no_working_day)
        is WorkScheduleDraftValidation.MissingHours ->
            stringResource(
                R.string.work_schedule_validation_missing_hours,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.InvalidHours ->
            stringResource(
                R.string.work_schedule_validation_invalid_hours,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.OverlappingIntervals ->
            stringResource(
                R.string.work_schedule_validation_overlapping_intervals,
                scheduleWeekdayTitle(validation.weekday).lowercase(locale)
            )
        is WorkScheduleDraftValidation.DuplicateIntervalId ->
            stringResource(R.string.work_schedule_validation_invalid_draft)
    }
}

@Composable
private fun scheduleWeekdayTitle(weekday: ScheduleWeekday): String {
    return stringResource(
        when (weekday) {
            ScheduleWeekday.MONDAY -> R.string.schedule_weekday_monday
            ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_tuesday
            ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_wednesday
            ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_thursday
            ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_friday
            ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_saturday
            ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_sunday
        }
    )
}

@Composable
private fun scheduleWeekdayShortTitle(weekday: ScheduleWeekday): String {
    return stringResource(
        when (weekday) {
            ScheduleWeekday.MONDAY -> R.string.schedule_weekday_short_monday
            ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_short_tuesday
            ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_short_wednesday
            ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_short_thursday
            ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_short_friday
            ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_short_saturday
            ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_short_sunday
        }
    )
}

/**
 * The LONG style's pattern and month names depend entirely on the passed locale.
 */
private fun formatScheduleDate(date: ScheduleDate, locale: Locale): String {
    return DateTimeFormatter
        .ofLocalizedDate(FormatStyle.LONG)
        .withLocale(locale)
        .format(date.toLocalDate())
}

/**
 * The minute counts from midnight, so 540 is 09:00.
 */
private fun formatScheduleMinute(
    minute: Int,
    is24Hour: Boolean,
    locale: Locale
): String {
    return systemTimeOfDayFormat(locale = locale, is24Hour = is24Hour)
        .titleOfMinuteOfDay(minuteOfDay = minute)
}

/**
 * LocalDate.of throws DateTimeException for out-of-range fields, such as month 13 or February 30.
 */
private fun ScheduleDate.toLocalDate(): LocalDate = LocalDate.of(year, month, day)

/**
 * Resolves raw weekday and interval id strings against the current draft. Returns null, never
 * throws, when either value is null, unparseable, or no longer present in the draft.
 */
private fun WorkScheduleEditorUiState.Ready.timePickerTarget(
    weekdayRawValue: String?,
    intervalIdValue: String?
): WorkScheduleTimePickerTarget? {
    if (weekdayRawValue == null) return null
    val weekday = ScheduleWeekday.fromRawValue(weekdayRawValue) ?: return null
    if (intervalIdValue == null) return null
    // A malformed interval id yields no target instead of an exception.
    val intervalId = runCatching { UUID.fromString(intervalIdValue) }.getOrNull() ?: return null
    // Only the first day with this weekday and the first interval with this id are considered.
    val day = draft.days.firstOrNull { it.weekday == weekday } ?: return null
    val interval = day.intervals.firstOrNull { it.id == intervalId } ?: return null

    return WorkScheduleTimePickerTarget(
        weekday = weekday,
        interval = interval
    )
}
