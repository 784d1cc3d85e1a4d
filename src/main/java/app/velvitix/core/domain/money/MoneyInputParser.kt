package app.velvitix.core.domain.money

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits

/**
 * Converts user money text into integer minor units without ever passing through floating point.
 * Rubles may use ASCII/non-breaking grouping spaces and comma/dot as the only decimal separator.
 * Subrouble precision is rejected instead of rounded because rounding would change a monetary value
 * the user deliberately entered (`0.101` would otherwise become `0.10`).
 */
object MoneyInputParser {
    private const val MINOR_UNITS_PER_RUBLE: Long = 100
    /** Largest accepted whole-rouble part. */
    private const val MAX_RUBLES: Long = 100_000_000
    private const val NO_BREAK_SPACE = '\u00A0'
    private const val NARROW_NO_BREAK_SPACE = '\u202F'
    private val DECIMAL_SEPARATORS = charArrayOf('.', ',')

    fun parseRublesMinorResult(
        text: String,
        policy: MoneyInputPolicy = MoneyInputPolicy.POSITIVE,
    ): MoneyInputParseResult {
        val trimmed = DomainText.trimWhitespaceAndNewlines(text)
        if (trimmed.isEmpty()) return failure(MoneyInputFailure.EMPTY)

        val separatorIndex = trimmed.indexOfAny(DECIMAL_SEPARATORS).takeIf { it >= 0 }
        // Accept at most one decimal separator so malformed values such as `1,0,0` cannot be coerced.
        if (separatorIndex != null && separatorIndex != trimmed.lastIndexOfAny(DECIMAL_SEPARATORS)) {
            return failure(MoneyInputFailure.INVALID_FORMAT)
        }

        val integerText = if (separatorIndex == null) trimmed else trimmed.substring(0, separatorIndex)
        val fractionText = if (separatorIndex == null) null else trimmed.substring(separatorIndex + 1)
        val integerDigits = validatedIntegerDigits(integerText) ?: return failure(MoneyInputFailure.INVALID_FORMAT)
        // Only one or two fraction digits are allowed, so `1.` and `1.234` fail as INVALID_FORMAT
        // instead of being rounded.
        if (fractionText != null && (fractionText.length !in 1..2 || fractionText.any { !isAsciiDigit(it) })) {
            return failure(MoneyInputFailure.INVALID_FORMAT)
        }

        val fractionalMinor = when {
            fractionText == null -> 0L
            // A single digit means tenths: `5,5` gives 50 minor units, while `5,05` gives 5.
            fractionText.length == 1 -> fractionText.toLong() * 10L
            else -> fractionText.toLong()
        }
        // Format is validated before range, so malformed text is INVALID_FORMAT even when it is
        // also too large.
        val rubles = rublesWithinLimitOrNull(integerDigits) ?: return failure(MoneyInputFailure.OUT_OF_RANGE)
        val amount = CheckedArithmetic.multiplyOrNull(rubles, MINOR_UNITS_PER_RUBLE)
            ?.let { CheckedArithmetic.addOrNull(it, fractionalMinor) }
            ?: return failure(MoneyInputFailure.OUT_OF_RANGE)
        // Reject maximum rubles plus any subruble fraction.
        if (amount > DomainValueLimits.MAX_MONEY_MINOR) return failure(MoneyInputFailure.OUT_OF_RANGE)
        // `0,00` passes every format check and fails only here, and only under POSITIVE.
        if (amount == 0L && policy == MoneyInputPolicy.POSITIVE) return failure(MoneyInputFailure.ZERO_NOT_ALLOWED)
        return MoneyInputParseResult.Success(amount)
    }

    /** Returns the parsed amount in minor units or null; [allowingZero] selects the non-negative policy. */
    fun parseRublesMinor(text: String, allowingZero: Boolean = false): Long? {
        // Every failure reason collapses to null.
        return parseRublesMinorResult(
            text,
            if (allowingZero) MoneyInputPolicy.NON_NEGATIVE else MoneyInputPolicy.POSITIVE,
        ).amountMinorOrNull
    }

    /**
     * Returns the digits with grouping removed, or null. `12 345` gives `12345`, while `1 23` and
     * `-5` are rejected.
     */
    private fun validatedIntegerDigits(text: String): String? {
        if (text.isEmpty()) return null
        // Every grouping-space variant becomes an ASCII space, so one split handles mixed
        // separators.
        val groupedOrPlain = text.map { if (isGroupingSeparator(it)) ' ' else it }.joinToString("")
        val groups = groupedOrPlain.split(' ')
        // Empty groups come from leading, trailing or doubled spaces, as in `1  000` or `1 ,5`.
        if (groups.any { it.isEmpty() }) return null
        if (groups.size == 1) {
            return groupedOrPlain.takeIf { it.all(::isAsciiDigit) }
        }

        // Standard grouping must be left-to-right: leading group 1...3, following groups are 000...999.
        if (groups.first().length !in 1..3 || groups.first().any { !isAsciiDigit(it) }) return null
        if (groups.drop(1).any { it.length != 3 || it.any { digit -> !isAsciiDigit(digit) } }) return null
        return groups.joinToString("")
    }

    private fun rublesWithinLimitOrNull(digits: String): Long? {
        var value = 0L
        for (digit in digits) {
            value = CheckedArithmetic.multiplyOrNull(value, 10L)
                ?.let { CheckedArithmetic.addOrNull(it, (digit - '0').toLong()) }
                ?: return null
            // The check runs after every digit, so a long digit string stops early. Leading zeros
            // still pass, but 100000001 fails.
            if (value > MAX_RUBLES) return null
        }
        return value
    }

    private fun failure(reason: MoneyInputFailure): MoneyInputParseResult.Failure = MoneyInputParseResult.Failure(reason)

    private fun isAsciiDigit(character: Char): Boolean = character in '0'..'9'

    private fun isGroupingSeparator(character: Char): Boolean =
        character == ' ' || character == '\u00A0' || character == '\u202F'
}
