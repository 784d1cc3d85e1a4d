/*
 * Checks RubleAmountFormatter's full and compact renderings of kopeck amounts, for the Russian
 * locale and for a locale that shows the currency as a code.
 */
package app.velvitix.core.presentation.money

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class RubleAmountFormatterTest {
    private val russian = RubleAmountFormatter(Locale.forLanguageTag("ru-RU"))

    @Test
    fun fullAlwaysShowsKopecksAndCompactOnlyWhenThereAreAny() {
        // Russian grouping and the gap before ₽ use non-breaking spaces, and the decimal separator
        // is a comma.
        assertEquals("1\u00A0234,50\u00A0₽", russian.full(123_450))
        assertEquals("1\u00A0234,00\u00A0₽", russian.full(123_400))
        assertEquals("1\u00A0234\u00A0₽", russian.compact(123_400))
        assertEquals("-1,50\u00A0₽", russian.compact(-150))
    }

    @Test
    fun currencyCodeIsSeparatedFromTheDigits() {
        // In US formatting the minus comes before the code, and a non-breaking space separates the
        // code from the digits.
        assertEquals("-RUB\u00A05.00", RubleAmountFormatter(Locale.US).full(-500))
    }
}
