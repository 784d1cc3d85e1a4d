/*
 * Formats amounts and instants for the packages overview. Money follows the given locale, and
 * dates use the medium localized style.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.presentation.money.RubleAmountFormatter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class AccountingPackagesOverviewFormatter(
    locale: Locale,
    zoneId: ZoneId
) {
    private val moneyFormatter = RubleAmountFormatter(locale)
    /**
     * The zone is fixed to the package-day zone, so an instant prints as the same calendar day on
     * any device.
     */
    private val packageDayFormatter = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .withZone(DomainTime.PACKAGE_DAY_ZONE)

    fun money(value: Long): String =
        moneyFormatter.full(value)

    fun date(value: Instant): String =
        packageDayFormatter.format(value)
}
