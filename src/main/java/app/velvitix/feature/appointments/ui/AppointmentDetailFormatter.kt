/*
 * Turns appointment instants, durations and minor-unit money amounts into display strings. Every
 * date and time formatter is bound to the same zoneId, so one instant gives the same calendar day
 * in every method. The formatters are built once in the constructor and reused on each call. Money
 * and duration text is delegated to the shared presentation helpers.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class AppointmentDetailFormatter(
    locale: Locale,
    private val zoneId: ZoneId,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)

    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .withZone(zoneId)

    private val timeFormatter = timeOfDay.formatter(zoneId)

    private val sameYearDateFormatter = DateTimeFormatter.ofPattern("d MMM", locale)
        .withZone(zoneId)

    private val otherYearDateFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", locale)
        .withZone(zoneId)

    fun date(value: Instant): String = dateFormatter.format(value)

    /**
     * Compares calendar days in zoneId, not 24-hour spans: with now at 23:30 and value at 00:10
     * the next local day, the tomorrow label is chosen. Dates outside yesterday to tomorrow fall
     * back to "d MMM", and add the year only when it differs from now's year.
     */
    fun relativeDate(value: Instant, now: Instant): String {
        val targetDate = value.atZone(zoneId).toLocalDate()
        val current = now.atZone(zoneId)
        val currentDate = current.toLocalDate()
        return when {
            targetDate == currentDate -> "Сегодня"
            targetDate == currentDate.plusDays(1) -> "Завтра"
            targetDate == currentDate.minusDays(1) -> "Вчера"
            targetDate.year == currentDate.year -> sameYearDateFormatter.format(value)
            else -> otherYearDateFormatter.format(value)
        }
    }

    /**
     * Always omits the year, even for an instant in another year.
     */
    fun shortDayAndMonth(value: Instant): String = sameYearDateFormatter.format(value)

    fun timeRange(startsAt: Instant, endsAt: Instant): String =
        "${timeFormatter.format(startsAt)}–${timeFormatter.format(endsAt)}"

    fun duration(minutes: Int): String = AppointmentDurationText.title(minutes)

    fun money(amountMinor: Long): String = moneyFormatter.full(amountMinor)

    fun compactMoney(amountMinor: Long): String = moneyFormatter.compact(amountMinor)

    /**
     * Unlike money and compactMoney, this accepts null and hands it on to MoneyInputText.
     */
    fun editableMoney(amountMinor: Long?): String = MoneyInputText.rubles(amountMinor)
}
