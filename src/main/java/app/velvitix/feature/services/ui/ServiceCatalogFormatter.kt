/*
 * Builds the service detail line from the duration in minutes and the compact ruble price, or a
 * no-price placeholder, joined by a middle dot.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.presentation.money.RubleAmountFormatter
import java.util.Locale

internal class ServiceCatalogFormatter(
    locale: Locale,
) {
    private val moneyFormatter = RubleAmountFormatter(locale)

    fun detail(durationMinutes: Int, defaultPriceMinor: Long?): String {
        val minutes = "$durationMinutes мин"
        val price = defaultPriceMinor?.let(moneyFormatter::compact) ?: "без цены"
        return "$minutes · $price"
    }
}
