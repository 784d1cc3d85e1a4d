/*
 * Orders strings naturally: both sides are split into alternating runs of digits and non-digits,
 * which are compared pairwise until one pair differs. Two digit runs compare by value, and any
 * other pair goes through a locale collator. On a full tie, the string with fewer runs comes
 * first. The checkpoint runs on every tokenizing step and every pair comparison, so a caller can
 * abort a long sort.
 */
package app.velvitix.core.common.text

import java.text.Collator
import java.util.Comparator
import java.util.Locale

/**
 * Сравнивает строки по последовательности текстовых и числовых сегментов.
 *
 * Текстовые сегменты сравниваются через [Collator] с учётом регистра, числовые — по значению
 * без ограничения длины. Числовым считается сегмент из символов с Unicode decimal digit value.
 * При равном значении раньше идёт сегмент с меньшим числом ведущих нулей.
 */
class LocalizedNaturalTextComparator(
    locale: Locale,
    private val cancellationCheckpoint: () -> Unit = {},
) : Comparator<String> {
    // Tertiary strength keeps case and accent differences significant, and canonical decomposition
    // lets composed and decomposed forms of a letter compare equal.
    private val collator: Collator =
        Collator.getInstance(locale).apply {
            strength = Collator.TERTIARY
            decomposition = Collator.CANONICAL_DECOMPOSITION
        }

    override fun compare(lhs: String, rhs: String): Int {
        val left = tokens(lhs)
        val right = tokens(rhs)
        val commonSize = minOf(left.size, right.size)

        for (index in 0 until commonSize) {
            cancellationCheckpoint()
            val comparison = compareTokens(left[index], right[index])
            if (comparison != 0) return comparison
        }

        // All shared runs tie here: "a1" against "a1b" is 2 runs against 3, so "a1" sorts first.
        return left.size.compareTo(right.size)
    }

    private fun compareTokens(lhs: NaturalToken, rhs: NaturalToken): Int =
        if (lhs is NaturalToken.Number && rhs is NaturalToken.Number) {
            compareNumbers(lhs, rhs)
        } else {
            collator.compare(lhs.text, rhs.text)
        }

    private fun compareNumbers(lhs: NaturalToken.Number, rhs: NaturalToken.Number): Int {
        // A longer significant part is a larger value, so "100" beats "99". Equal lengths compare
        // lexically, which matches numeric order for ASCII digits. "7" against "007" is decided on
        // total length, with the shorter first.
        val magnitude = lhs.significantDigits.length.compareTo(rhs.significantDigits.length)
        if (magnitude != 0) return magnitude

        val digits = lhs.significantDigits.compareTo(rhs.significantDigits)
        if (digits != 0) return digits

        return lhs.normalizedDigits.length.compareTo(rhs.normalizedDigits.length)
    }

    private fun tokens(value: String): List<NaturalToken> {
        val result = ArrayList<NaturalToken>()
        var index = 0

        while (index < value.length) {
            cancellationCheckpoint()
            val start = index
            // Character.digit yields -1 for non-decimal code points and accepts any Unicode
            // decimal digit, so the first code point decides the run type.
            val decimalValue = Character.digit(value.codePointAt(index), RADIX)
            val isNumberToken = decimalValue >= 0
            val originalDigits = StringBuilder()

            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                val numericValue = Character.digit(codePoint, RADIX)
                if ((numericValue >= 0) != isNumberToken) break

                if (isNumberToken) {
                    // Appending the Int writes ASCII digits, so full-width and ASCII digits with
                    // the same values give the same normalized string.
                    originalDigits.append(numericValue)
                }
                index += Character.charCount(codePoint)
            }

            val token =
                if (isNumberToken) {
                    val rendered = originalDigits.toString()
                    val original = value.substring(startIndex = start, endIndex = index)
                    val significant =
                        rendered
                            .dropWhile { it == '0' }
                            .ifEmpty { "0" }

                    NaturalToken.Number(
                        text = original,
                        normalizedDigits = rendered,
                        significantDigits = significant,
                    )
                } else {
                    NaturalToken.Text(value.substring(startIndex = start, endIndex = index))
                }
            result += token
        }

        return result
    }

    private companion object {
        const val RADIX = 10
    }

    private sealed interface NaturalToken {
        val text: String

        data class Text(
            override val text: String,
        ) : NaturalToken

        data class Number(
            override val text: String,
            val normalizedDigits: String,
            val significantDigits: String,
        ) : NaturalToken
    }
}
