package app.velvitix.core.domain.time

import java.time.Instant

/**
 * Полуоткрытый интервал абсолютного времени: конец исключен, поэтому соседняя
 * запись может начинаться ровно в точке предыдущего конца и не считаться наложением.
 */
data class InstantInterval(val start: Instant, val endExclusive: Instant) {
    init {
        // A zero-length interval throws IllegalArgumentException, so every interval contains at
        // least its start.
        require(start < endExclusive) { "InstantInterval must be non-empty" }
    }

    operator fun contains(instant: Instant): Boolean = instant >= start && instant < endExclusive

    /**
     * Strict comparisons mean [a, b) and [b, c) do not overlap.
     */
    infix fun overlaps(other: InstantInterval): Boolean =
        start < other.endExclusive && other.start < endExclusive
}
