package app.velvitix.core.presentation.money

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats ruble amounts, given in minor units (kopeks), as locale-aware
 * currency text.
 *
 * [full] always shows two fraction digits. [compact] drops the fraction part
 * for whole-ruble amounts and otherwise behaves like [full].
 */
class RubleAmountFormatter(locale: Locale) {

    private val fullFormatter = currencyFormatter(locale, fractionDigits = FRACTION_DIGITS)
    private val wholeFormatter = currencyFormatter(locale, fractionDigits = 0)

    /**
     * NumberFormat is not thread-safe and both formatters are shared fields, so every format call
     * must hold the lock.
     */
    @Synchronized
    fun full(amountMinor: Long): String =
        fullFormatter.format(minorUnitsAsRubles(amountMinor)).withSeparatedCurrencyCode()

    @Synchronized
    fun compact(amountMinor: Long): String {
        // A remainder of zero means whole rubles: 12300 gives "123" with no fraction part. A
        // negative amount keeps its sign under %, so -150 gives -50, which is non-zero and gets
        // two digits.
        val formatter = if (amountMinor % MINOR_UNITS_PER_RUBLE == 0L) {
            wholeFormatter
        } else {
            fullFormatter
        }
        return formatter.format(minorUnitsAsRubles(amountMinor)).withSeparatedCurrencyCode()
    }

    private companion object {
        const val FRACTION_DIGITS = 2
        const val MINOR_UNITS_PER_RUBLE = 100L

        // Some locales print the `RUB` currency code directly before the
        // (optionally signed) digits; a non-breaking space is inserted there.
        val CURRENCY_CODE_WITHOUT_SPACING = Regex("RUB(?=[+-]?\\p{Nd})")

        fun currencyFormatter(locale: Locale, fractionDigits: Int): NumberFormat =
            NumberFormat.getCurrencyInstance(locale).apply {
                // DecimalFormat.setCurrency resets the fraction digits to the currency's default,
                // so the digit counts must be set after the currency.
                currency = Currency.getInstance("RUB")
                minimumFractionDigits = fractionDigits
                maximumFractionDigits = fractionDigits
            }

        /**
         * The lookahead leaves the sign and digits unmatched: "RUB-5.00" becomes "RUB", a
         * non-breaking space, then "-5.00".
         */
        fun String.withSeparatedCurrencyCode(): String =
            replace(
                CURRENCY_CODE_WITHOUT_SPACING,
                "RUB$NON_BREAKING_SPACE",
            )

        const val NON_BREAKING_SPACE: Char = '\u00A0'
    }
}

/** Amount in kopeks → rubles as an exact [BigDecimal] (no floating-point error). */
fun minorUnitsAsRubles(amountMinor: Long): BigDecimal = BigDecimal.valueOf(amountMinor, 2)
