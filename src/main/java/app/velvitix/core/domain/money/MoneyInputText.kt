/*
 * Formats stored minor-unit amounts as rouble text; BigInteger keeps the absolute value of
 * Long.MIN_VALUE from overflowing.
 */
package app.velvitix.core.domain.money

import java.math.BigInteger

/** Exact conversion from integer storage values to presentation text. */
object MoneyInputText {
    private val MINOR_UNITS_PER_RUBLE = BigInteger.valueOf(100)

    fun rubles(amountMinor: Long?): String {
        if (amountMinor == null) return ""
        val sign = if (amountMinor < 0) "-" else ""
        val absolute = BigInteger.valueOf(amountMinor).abs()
        val (rubles, kopecks) = absolute.divideAndRemainder(MINOR_UNITS_PER_RUBLE)
        if (kopecks == BigInteger.ZERO) return sign + rubles
        // Kopecks are zero-padded, so 5 gives 0.05 and -250 gives -2.50, while 1500 returns above
        // as 15.
        return sign + rubles + "." + kopecks.toString().padStart(2, '0')
    }
}
