/*
 * Builds the localized one-line text for a client's regular appointment from the weekday short
 * names, the last date and the remaining count. regularAppointmentSummaryValue maps each weekday
 * through appointmentRepeatWeekdayShortTitle. Both functions are composables because they read
 * string resources.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import app.velvitix.core.domain.model.ScheduleWeekday

@Composable
internal fun regularAppointmentSummaryValue(
    summary: ClientRegularAppointmentSummary,
    lastDate: String,
): String {
    val weekdays =
        summary.weekdays.map { weekday ->
            appointmentRepeatWeekdayShortTitle(weekday)
        }
    // The parts keep this order: weekdays, the until text with lastDate, then the remaining count.
    // They are joined with REGULAR_VALUE_SEPARATOR, giving "weekdays · until · remaining".
    return buildList {
            // With no weekdays this part is left out, so the text starts with the until part. Two
            // weekdays, such as MONDAY and THURSDAY, give their two short titles joined by ", ".
            if (weekdays.isNotEmpty()) add(weekdays.joinToString(REGULAR_WEEKDAY_SEPARATOR))
            add(stringResource(R.string.client_detail_regular_appointment_until, lastDate))
            add(
                stringResource(
                    R.string.client_detail_regular_appointment_remaining,
                    summary.remainingCount,
                ),
            )
        }
        .joinToString(REGULAR_VALUE_SEPARATOR)
}

private const val REGULAR_WEEKDAY_SEPARATOR = ", "
private const val REGULAR_VALUE_SEPARATOR = " · "

@Composable
internal fun appointmentRepeatWeekdayShortTitle(weekday: ScheduleWeekday): String =
    stringResource(
        when (weekday) {
            // The when lists all seven ScheduleWeekday values, so each weekday maps to exactly one
            // short-name resource.
            ScheduleWeekday.MONDAY -> R.string.schedule_weekday_short_monday
            ScheduleWeekday.TUESDAY -> R.string.schedule_weekday_short_tuesday
            ScheduleWeekday.WEDNESDAY -> R.string.schedule_weekday_short_wednesday
            ScheduleWeekday.THURSDAY -> R.string.schedule_weekday_short_thursday
            ScheduleWeekday.FRIDAY -> R.string.schedule_weekday_short_friday
            ScheduleWeekday.SATURDAY -> R.string.schedule_weekday_short_saturday
            ScheduleWeekday.SUNDAY -> R.string.schedule_weekday_short_sunday
        },
    )
