package app.velvitix.core.domain.money

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyInputParserTest {
    private fun parse(text: String, policy: MoneyInputPolicy = MoneyInputPolicy.POSITIVE) =
        MoneyInputParser.parseRublesMinorResult(text, policy)

    @Test
    fun acceptsGroupedRublesWithCommaOrDotFraction() {
        assertEquals(MoneyInputParseResult.Success(1_234_550), parse("12 345,5"))
        assertEquals(MoneyInputParseResult.Success(505), parse("5.05"))
        assertEquals(MoneyInputParseResult.Success(0), parse("0", MoneyInputPolicy.NON_NEGATIVE))
    }

    @Test
    fun refusesBlankZeroTooLargeAndSubKopeckInput() {
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.EMPTY), parse("  "))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.ZERO_NOT_ALLOWED), parse("0,00"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.OUT_OF_RANGE), parse("100000001"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("0.101"))
        assertEquals(MoneyInputParseResult.Failure(MoneyInputFailure.INVALID_FORMAT), parse("1 23"))
    }
}
