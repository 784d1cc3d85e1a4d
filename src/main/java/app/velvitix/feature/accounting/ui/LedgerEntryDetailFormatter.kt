/*
 * Formats ledger entry detail values for display. Money amounts in minor units go through a ruble
 * formatter, and instants become localized date-times in the given zone.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.core.presentation.time.TimeOfDayFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class LedgerEntryDetailFormatter(
    locale: Locale,
    zoneId: ZoneId,
    timeOfDay: TimeOfDayFormat,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)
    /**
     * Built once from the zone and the time-of-day setting. Each Instant is shown in that zone,
     * with the date following this pattern and its literal suffix.
     */
    private val dateTimeFormatter: DateTimeFormatter = timeOfDay.dateTimeFormatter(
        datePattern = "d MMM y 'г.'",
        zoneId = zoneId,
    )

    /**
     * amountMinor is in minor units and is passed unchanged to the full form of the formatter.
     */
    fun money(amountMinor: Long): String {
        return moneyFormatter.full(amountMinor)
    }

    fun dateTime(value: Instant): String = dateTimeFormatter.format(value)
}
