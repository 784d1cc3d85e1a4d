/*
 * Formats money amounts and package days for the client package detail using the supplied locale.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.presentation.money.RubleAmountFormatter
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal class ClientPackageDetailFormatter(
  locale: Locale,
) {
  private val moneyFormatter = RubleAmountFormatter(locale)
  /**
   * Days are rendered in DomainTime.PACKAGE_DAY_ZONE rather than the device zone, so an instant
   * maps to the same calendar day everywhere.
   */
  private val packageDayFormatter =
      DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
          .withLocale(locale)
          .withZone(DomainTime.PACKAGE_DAY_ZONE)

  fun money(value: Long): String = moneyFormatter.full(value)

  fun packageDay(value: Instant): String = packageDayFormatter.format(value)
}
