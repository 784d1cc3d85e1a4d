/*
 * Checks the rubles-to-kopecks parser against editor text it should accept or refuse, and checks
 * that the editor text made for a stored kopeck amount parses back to that same amount. Amounts
 * are Long kopecks, and parse uses the POSITIVE policy unless a case passes another.
 */
package app.velvitix.core.domain.money

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyInputParserTest {
    private fun parse(text: String, policy: MoneyInputPolicy = MoneyInputPolicy.POSITIVE) =
        MoneyInputParser.parseRublesMinorResult(text, policy)

    @Test
    fun acceptsGroupedRublesWithCommaOrDotFraction() {
        // Worked example: 12 345 rubles with the one-digit fraction ",5" give 12 345 × 100 + 50 =
        // 1 234 550 kopecks, so a single fraction digit counts as tenths.
        assertEquals(MoneyInputParseResult.Success(1_234_550), parse("12 345,5"))
        assertEquals(MoneyInputParseResult.Success(505), parse("5.05"))
        // Zero passes only under NON_NEGATIVE; under the default POSITIVE policy it becomes
        // ZERO_NOT_ALLOWED.
        assertEquals(MoneyInputParseResult.Success(0), parse("0", MoneyInputPolicy.NON_NEGATIVE))
    }

    @Test
    fun refusesBlankZeroTooLargeAndSubKopeckInput() {
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.EMPTY), parse("  "))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.ZERO_NOT_ALLOWED), parse("0,00"))
        // Well-formed digits above the ceiling give OUT_OF_RANGE rather than INVALID_FORMAT.
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.OUT_OF_RANGE), parse("100000001"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("0.101"))
        // A third fraction digit would be less than a kopeck, and a space-separated group must
        // have three digits, so both are format failures.
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("1 23"))
    }

    @Test
    fun acceptsTheCeilingAndRefusesMalformedOrSignedText() {
        // The ceiling itself, 100 000 000 rubles = 10 000 000 000 kopecks, is accepted with
        // non-breaking spaces as group separators; one kopeck more is refused.
        assertEquals(MoneyInputParseResult.Success(10_000_000_000), parse("100\u00A0000\u00A0000"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.OUT_OF_RANGE), parse("100000000,01"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("1,0,0"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("-5"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("5,"))
    }

    @Test
    fun editorTextOfAStoredAmountParsesBackToIt() {
        assertEquals("15", MoneyInputText.rubles(1_500))
        assertEquals("15.05", MoneyInputText.rubles(1_505))
        // A negative amount keeps its sign and shows two fraction digits, while a whole amount
        // drops the fraction entirely.
        assertEquals("-0.50", MoneyInputText.rubles(-50))
        assertEquals("", MoneyInputText.rubles(null))
        // The round trip is checked only for positive amounts, since signed text is refused.
        listOf(1L, 1_505L, 10_000_000_000L).forEach { amount ->
            assertEquals(MoneyInputParseResult.Success(amount), parse(MoneyInputText.rubles(amount)))
        }
    }
}
