/*
 * Normalizes text by trimming leading and trailing whitespace and line-break code points, and
 * turns blank results into null. required and optional build on trimWhitespaceAndNewlines. The
 * isNormalized checks hold only when a value equals its own normalized form, so "abc" passes while
 * " abc" or "" fails.
 */
package app.velvitix.core.domain

internal object DomainText {
    fun required(value: String): String? {
        val normalized = trimWhitespaceAndNewlines(value)
        return normalized.takeIf { it.isNotEmpty() }
    }

    fun optional(value: String?): String? = value?.let(::required)

    /**
     * An empty or blank string fails, since required returns null for it.
     */
    fun isNormalizedRequired(value: String): Boolean = required(value) == value

    fun isNormalizedOptional(value: String?): Boolean = value == null || isNormalizedRequired(value)

    fun trimWhitespaceAndNewlines(value: String): String {
        var start = 0
        while (start < value.length) {
            // Steps by code point, so a surrogate pair moves start by two chars and is never
            // split.
            val codePoint = Character.codePointAt(value, start)
            if (!isWhitespaceOrNewline(codePoint)) break
            start += Character.charCount(codePoint)
        }

        var end = value.length
        // Stopping at start keeps end from crossing it, so an all-whitespace string yields an
        // empty substring.
        while (end > start) {
            val codePoint = Character.codePointBefore(value, end)
            if (!isWhitespaceOrNewline(codePoint)) break
            end -= Character.charCount(codePoint)
        }

        return value.substring(start, end)
    }

    /**
     * Character.isWhitespace would not do here, because it excludes no-break spaces such as U+00A0
     * and U+202F, which this set includes.
     */
    fun isWhitespaceOrNewline(codePoint: Int): Boolean =
        codePoint in CHARACTER_TABULATION..CARRIAGE_RETURN ||
            codePoint == SPACE ||
            codePoint == NEXT_LINE ||
            codePoint == NO_BREAK_SPACE ||
            codePoint == OGHAM_SPACE_MARK ||
            codePoint in EN_QUAD..ZERO_WIDTH_SPACE ||
            codePoint == LINE_SEPARATOR ||
            codePoint == PARAGRAPH_SEPARATOR ||
            codePoint == NARROW_NO_BREAK_SPACE ||
            codePoint == MEDIUM_MATHEMATICAL_SPACE ||
            codePoint == IDEOGRAPHIC_SPACE

    private const val CHARACTER_TABULATION = 0x0009
    private const val CARRIAGE_RETURN = 0x000D
    private const val SPACE = 0x0020
    private const val NEXT_LINE = 0x0085
    private const val NO_BREAK_SPACE = 0x00A0
    private const val OGHAM_SPACE_MARK = 0x1680
    private const val EN_QUAD = 0x2000
    private const val ZERO_WIDTH_SPACE = 0x200B
    private const val LINE_SEPARATOR = 0x2028
    private const val PARAGRAPH_SEPARATOR = 0x2029
    private const val NARROW_NO_BREAK_SPACE = 0x202F
    private const val MEDIUM_MATHEMATICAL_SPACE = 0x205F
    private const val IDEOGRAPHIC_SPACE = 0x3000
}
