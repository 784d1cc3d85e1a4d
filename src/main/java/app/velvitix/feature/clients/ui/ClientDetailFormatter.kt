/*
 * Formats money, dates, times and months for the client detail screen with one locale and time
 * zone fixed at construction. Each formatter is built once and reused. Every Instant-based
 * formatter is bound to zoneId, so callers pass raw instants and get local calendar values.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal class ClientDetailFormatter(
    locale: Locale,
    private val zoneId: ZoneId,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)
    /**
     * The MEDIUM localized style follows the locale's own date order rather than a fixed pattern.
     */
    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .withZone(zoneId)
    private val timeFormatter = timeOfDay.formatter(zoneId)
    private val listDateTimeFormatter = timeOfDay.dateTimeFormatter("d MMM yy 'г.'", zoneId)
    /**
     * Same day, short month and two-digit year pattern as listDateTimeFormatter, but built
     * directly for dates without a time.
     */
    private val listDateFormatter = DateTimeFormatter.ofPattern("d MMM yy 'г.'", locale).withZone(zoneId)
    private val dayAndMonthFormatter = DateTimeFormatter.ofPattern("d MMMM", locale).withZone(zoneId)
    private val shortDayAndMonthFormatter = DateTimeFormatter.ofPattern("d MMM", locale).withZone(zoneId)
    /**
     * LLLL gives the standalone month name; no zone is set because a YearMonth is not an instant.
     */
    private val monthFormatter = DateTimeFormatter.ofPattern("LLLL yyyy", locale)

    /**
     * Amounts arrive in minor units as a Long.
     */
    fun money(amountMinor: Long): String = moneyFormatter.full(amountMinor)

    fun compactMoney(amountMinor: Long): String = moneyFormatter.compact(amountMinor)

    fun date(value: Instant): String = dateFormatter.format(value)

    fun time(value: Instant): String = timeFormatter.format(value)

    fun listDateTime(value: Instant): String = listDateTimeFormatter.format(value)

    fun listDate(value: Instant): String = listDateFormatter.format(value)

    fun dayAndMonth(value: Instant): String = dayAndMonthFormatter.format(value)

    fun shortDayAndMonth(value: Instant): String = shortDayAndMonthFormatter.format(value)

    fun month(value: YearMonth): String = monthFormatter.format(value)
}
