package app.velvitix.core.domain.money

import app.velvitix.core.domain.DomainValueLimits
import java.math.BigDecimal
import java.math.RoundingMode

/** Converts a rouble value into storage minor units, rounding half up to whole minor units. */
object MoneyAmountConverter {
    private const val FRACTION_DIGITS = 2
    /**
     * Unscaled 10_000_000_000 at scale 2, that is 100_000_000.00 roubles.
     */
    private val MAX_RUBLES: BigDecimal = BigDecimal.valueOf(DomainValueLimits.MAX_MONEY_MINOR, FRACTION_DIGITS)

    /**
     * Returns null for non-positive values, values above 100 million rubles, or arithmetic that
     * cannot be represented in a signed 64-bit minor-unit column.
     */
    fun rublesToMinorOrNull(amountRubles: BigDecimal): Long? {
        if (amountRubles.signum() <= 0 || amountRubles > MAX_RUBLES) return null
        // Example: 12.345 becomes 1234.5 and rounds half up to 1235 minor units. 0.004 rounds to 0
        // and is rejected by the range check below.
        val minor = amountRubles.movePointRight(FRACTION_DIGITS).setScale(0, RoundingMode.HALF_UP)
        return try {
            val value = minor.longValueExact()
            if (value in 1..DomainValueLimits.MAX_MONEY_MINOR) value else null
        } catch (_: ArithmeticException) {
            null
        }
    }
}
