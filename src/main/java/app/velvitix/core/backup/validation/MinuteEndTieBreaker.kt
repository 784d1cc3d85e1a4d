/*
 * Extends a wrapped comparator so that its ties are broken by ascending endMinute.
 */
package app.velvitix.core.backup.validation

import kotlin.comparisons.compareValues

class MinuteEndTieBreaker<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result
        // Both arguments must be MinuteIntervalRecord instances, or this cast throws
        // ClassCastException.
        return compareValues(
            (o1 as MinuteIntervalRecord).endMinute,
            (o2 as MinuteIntervalRecord).endMinute,
        )
    }
}
