/*
 * Turns accounting-dashboard values into display strings for one locale: period headings, ruble
 * amounts from minor units, grouped integers, counts with a Russian noun form, and instants shown
 * in a zone the caller passes. Every formatter is built once in the constructor and reused on each
 * call. Count labels go through counted, which joins number with the word chosen by russianPlural.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class AccountingDashboardFormatter(
    locale: Locale,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)
    private val numberFormatter = NumberFormat.getIntegerInstance(locale)
    /**
     * A locale-dependent long date, used as the heading of a single day.
     */
    private val dayFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
    private val weekStartFormatter = DateTimeFormatter.ofPattern("d MMM", locale)
    /**
     * Only the end of a week range carries the year and the 'г.' suffix, so the year appears once
     * in the heading.
     */
    private val weekEndFormatter = DateTimeFormatter.ofPattern("d MMM uuuu 'г.'", locale)
    /**
     * The pattern letter L gives the standalone month name, which reads correctly as a heading on
     * its own.
     */
    private val monthFormatter = DateTimeFormatter.ofPattern("LLLL uuuu 'г.'", locale)
    private val dateTimeFormatter = timeOfDay.dateTimeFormatter("d MMM y 'г.'")
    private val listDateTimeFormatter = timeOfDay.dateTimeFormatter("d MMM yy 'г.'")
    private val listDateFormatter = DateTimeFormatter.ofPattern("d MMM yy 'г.'", locale)

    fun periodTitle(window: AccountingPeriodWindow): String =
        when (window.period) {
            AccountingPeriod.DAY -> dayFormatter.format(window.startDate)
            AccountingPeriod.WEEK -> {
                // endDateExclusive is the first day after the week, so one day is subtracted. For
                // example, a start of 3 March with an exclusive end of 10 March shows a range
                // ending on 9 March.
                val last = window.endDateExclusive.minusDays(1)
                "${weekStartFormatter.format(window.startDate)} - ${weekEndFormatter.format(last)}"
            }
            AccountingPeriod.MONTH -> monthFormatter.format(window.startDate)
            // The year is printed raw, so it is never digit-grouped the way number would group it.
            AccountingPeriod.YEAR -> window.startDate.year.toString()
        }

    fun periodOptionTitle(
        period: AccountingPeriod,
        anchorDate: LocalDate,
    ): String =
        when (period) {
            AccountingPeriod.MONTH -> monthFormatter.format(anchorDate)
            AccountingPeriod.YEAR -> anchorDate.year.toString()
            // Precondition: only MONTH and YEAR reach here. DAY or WEEK throws an
            // IllegalStateException.
            AccountingPeriod.DAY, AccountingPeriod.WEEK -> error("Day and week periods do not use the period menu")
        }

    fun money(amountMinor: Long): String = moneyFormatter.full(amountMinor)

    fun compactMoney(amountMinor: Long): String = moneyFormatter.compact(amountMinor)

    fun number(value: Long): String =
        synchronized(numberFormatter) {
            numberFormatter.format(value)
        }

    fun operationCount(count: Int): String =
        counted(count.toLong(), "операция", "операции", "операций")

    fun clientCount(count: Int): String =
        counted(count.toLong(), "клиент", "клиента", "клиентов")

    fun appointmentCount(count: Long): String =
        counted(count, "запись", "записи", "записей")

    fun dateTime(
        value: Instant,
        zoneId: ZoneId,
    ): String = dateTimeFormatter.format(value.atZone(zoneId))

    fun listDateTime(
        value: Instant,
        zoneId: ZoneId,
    ): String = listDateTimeFormatter.format(value.atZone(zoneId))

    fun listDate(
        value: Instant,
        zoneId: ZoneId,
    ): String = listDateFormatter.format(value.atZone(zoneId))

    /**
     * Pairs the grouped number with the matching noun. For example, 21 gives "21 операция" and 25
     * gives "25 операций".
     */
    private fun counted(
        count: Long,
        one: String,
        few: String,
        many: String,
    ): String = "${number(count)} ${russianPlural(count, one, few, many)}"
}
