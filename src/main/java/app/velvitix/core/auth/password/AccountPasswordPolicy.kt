/*
 * Checks a password against a fixed set of requirements and derives a strength rating from the
 * result. evaluate makes one pass over the code points and gathers the satisfied requirements and
 * an over-length flag into an Evaluation. strength reuses that evaluation and returns weak unless
 * every requirement holds. Otherwise it adds a length score and a variety score, then subtracts a
 * capped pattern penalty. Requirement names from the server map back to enum entries by raw value.
 */
package app.velvitix.core.auth.password

object AccountPasswordPolicy {
    const val MINIMUM_LENGTH = 12

    const val MAXIMUM_LENGTH = 1024

    enum class Requirement(val rawValue: String) {
        LENGTH("length"),
        ASCII_PRINTABLE("asciiPrintable"),
        NO_EDGE_WHITESPACE("noEdgeWhitespace"),
        LOWERCASE("lowercase"),
        UPPERCASE("uppercase"),
        DIGIT("digit"),
        SPECIAL("special");

        companion object {
            /**
             * This is a linear search by raw value that returns null when no entry matches, and
             * requirementsFromServerDetails relies on that null to drop unknown names.
             */
            fun fromRawValue(rawValue: String): Requirement? =
                entries.find { it.rawValue == rawValue }

            // Display order of the checklist: length first, edge whitespace last.
            val checklist: List<Requirement> = listOf(
                LENGTH,
                LOWERCASE,
                UPPERCASE,
                DIGIT,
                SPECIAL,
                NO_EDGE_WHITESPACE,
            )

            val characterClasses: Set<Requirement> = setOf(LOWERCASE, UPPERCASE, DIGIT, SPECIAL)
        }
    }

    data class Evaluation(
        val satisfied: Set<Requirement>,
        val tooLong: Boolean,
    ) {
        /**
         * Holds only when all seven entries are present, because satisfied can hold nothing but
         * enum entries.
         */
        val meetsPolicy: Boolean
            get() = satisfied.size == Requirement.entries.size

        fun isSatisfied(requirement: Requirement): Boolean = requirement in satisfied
    }

    fun evaluate(password: String): Evaluation {
        val satisfied = mutableSetOf<Requirement>()
        var count = 0
        var hasNonAscii = false

        // Counts code points, not UTF-16 units.
        var index = 0
        while (index < password.length) {
            val codePoint = password.codePointAt(index)
            index += Character.charCount(codePoint)
            // count feeds both the LENGTH range and tooLong, so an emoji counts as one character
            // toward the minimum of 12.
            count++
            when (codePoint) {
                in 0x61..0x7A -> satisfied += Requirement.LOWERCASE
                in 0x41..0x5A -> satisfied += Requirement.UPPERCASE
                in 0x30..0x39 -> satisfied += Requirement.DIGIT
                // Remaining printable ASCII, space included: 7-bit control characters
                // satisfy nothing and fail the whole-string ASCII check.
                in 0x20..0x7E -> satisfied += Requirement.SPECIAL
                else -> hasNonAscii = true
            }
        }

        // Any code point outside 0x20..0x7E, a tab for example, clears this. An empty password
        // keeps the flag false and fails only LENGTH and the character classes.
        if (!hasNonAscii) satisfied += Requirement.ASCII_PRINTABLE
        if (count in MINIMUM_LENGTH..MAXIMUM_LENGTH) satisfied += Requirement.LENGTH
        // Edge whitespace only; interior whitespace is allowed.
        if (password.firstOrNull() != ' ' && password.lastOrNull() != ' ') {
            satisfied += Requirement.NO_EDGE_WHITESPACE
        }
        // Both short and over-long passwords miss LENGTH, and tooLong is what tells them apart.
        return Evaluation(satisfied = satisfied, tooLong = count > MAXIMUM_LENGTH)
    }

    // Unknown raw values are ignored.
    fun requirementsFromServerDetails(values: List<String>): Set<Requirement> =
        values.mapNotNull(Requirement::fromRawValue).toSet()

    // Strength estimate; a password failing the policy is always weak.
    fun strength(password: String): AccountPasswordStrength {
        val evaluation = evaluate(password)
        if (!evaluation.meetsPolicy) return AccountPasswordStrength.WEAK

        val units = password.codePoints().toArray()
        // Example: "Abcdefgh1234!" has 13 code points for a length score of 1 and covers all four
        // classes for a variety score of 2. "bcde" and "1234" trigger penalties capped at 2, so
        // the score is 1 and the result is WEAK.
        val score = lengthScore(units.size) + varietyScore(evaluation) - patternPenalty(units)
        return when {
            // After the policy check, variety is always 2 and length is at least 1, so the score
            // falls between 1 and 5.
            score < 2 -> AccountPasswordStrength.WEAK
            score <= 3 -> AccountPasswordStrength.MEDIUM
            else -> AccountPasswordStrength.STRONG
        }
    }

    private fun varietyScore(evaluation: Evaluation): Int =
        when (evaluation.satisfied.intersect(Requirement.characterClasses).size) {
            4 -> 2
            3 -> 1
            else -> 0
        }

    private fun patternPenalty(units: IntArray): Int {
        var penalty = 0
        if (hasRepeatedRun(units)) penalty += 1
        if (hasSequentialRun(units)) penalty += 1
        if (hasKeyboardRun(units)) penalty += 1
        if (isRepeatedUnit(units)) penalty += 1
        // The cap means a password that trips several patterns loses at most two points.
        return minOf(penalty, 2)
    }

    private fun hasRepeatedRun(units: IntArray): Boolean {
        var run = 1
        for (index in 1 until units.size) {
            // Counts consecutive equal code points, so "aaaa" reaches the threshold of 4.
            run = if (units[index] == units[index - 1]) run + 1 else 1
            if (run >= 4) return true
        }
        return false
    }

    private fun hasSequentialRun(units: IntArray): Boolean {
        var ascending = 1
        var descending = 1
        for (index in 1 until units.size) {
            val delta = units[index] - units[index - 1]
            // Compares raw code points, so "xyz{" counts as ascending and "4321" counts as
            // descending.
            ascending = if (delta == 1) ascending + 1 else 1
            descending = if (delta == -1) descending + 1 else 1
            if (ascending >= 4 || descending >= 4) return true
        }
        return false
    }

    private val keyboardRows = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm")

    private fun hasKeyboardRun(units: IntArray): Boolean {
        if (units.size < 4) return false
        // Lowercasing lets "QWER" match, and the reversed window catches "rewq".
        val lower = String(units, 0, units.size).lowercase()
        for (start in 0..lower.length - 4) {
            val forward = lower.substring(start, start + 4)
            val backward = forward.reversed()
            if (keyboardRows.any { row -> forward in row || backward in row }) return true
        }
        return false
    }

    private fun isRepeatedUnit(units: IntArray): Boolean {
        if (units.size < 4) return false
        // Tries periods 1 to 4 that divide the length evenly. For example, "abcabcabcabc" matches
        // at period 3 because every block equals the first.
        for (unit in 1..minOf(4, units.size / 2)) {
            if (units.size % unit != 0) continue
            if ((unit until units.size step unit).all { start ->
                    (0 until unit).all { offset -> units[start + offset] == units[offset] }
                }
            ) return true
        }
        return false
    }

    /**
     * Lengths 12 to 15 score 1, 16 to 19 score 2, and 20 or more score 3.
     */
    private fun lengthScore(count: Int): Int = when {
        count < MINIMUM_LENGTH -> 0
        count <= 15 -> 1
        count <= 19 -> 2
        else -> 3
    }
}
