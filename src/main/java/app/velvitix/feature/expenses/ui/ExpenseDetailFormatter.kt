/*
 * Turns expense amounts in minor units and instants into display text, using formatters built once
 * at construction from the given locale, zone and time-of-day format.
 */
package app.velvitix.feature.expenses.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ExpenseDetailFormatter(
    locale: Locale,
    private val zoneId: ZoneId,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)
    /**
     * Pattern: day, short month, year, then a quoted literal.
     */
    private val dateTimeFormatter: DateTimeFormatter = timeOfDay.dateTimeFormatter("d MMM y 'г.'", zoneId)

    fun money(amountMinor: Long): String = moneyFormatter.full(amountMinor)

    fun dateTime(value: Instant): String = dateTimeFormatter.format(value)
}
