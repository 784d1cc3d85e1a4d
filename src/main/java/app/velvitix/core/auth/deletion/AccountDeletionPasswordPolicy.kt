package app.velvitix.core.auth.deletion

/**
 * Length bounds for a password authorizing account deletion.
 */
object AccountDeletionPasswordPolicy {
    /** Inclusive allowed number of Unicode code points. */
    val allowedCodePointCount: IntRange = 12..1024

    /** Returns whether the password's code point count lies within [allowedCodePointCount]. */
    fun accepts(password: String): Boolean {
        // This counts code points, not UTF-16 chars: a surrogate pair counts once, so twelve emoji
        // are accepted.
        val codePointCount = password.codePointCount(0, password.length)
        return codePointCount in allowedCodePointCount
    }

    /** Keeps at most the accepted upper bound while preserving whole Unicode code points. */
    fun limitedToMaximumLength(password: String): String {
        val totalCodePoints = password.codePointCount(0, password.length)
        if (totalCodePoints <= allowedCodePointCount.last) {
            return password
        }

        // Cutting at a code point offset never splits a surrogate pair. For example, 1025 code
        // points keep the first 1024.
        val prefixLength = password.offsetByCodePoints(
            0,
            allowedCodePointCount.last,
        )
        return password.substring(0, prefixLength)
    }
}
