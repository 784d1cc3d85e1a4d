/*
 * Orders MinuteIntervalRecord items by ascending startMinute and compares no other field.
 */
package app.velvitix.core.backup.validation

import kotlin.comparisons.compareValues

class MinuteStartComparator<T> : Comparator<T> {
    /**
     * A non-record argument makes the cast throw ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues(
            (o1 as MinuteIntervalRecord).startMinute,
            (o2 as MinuteIntervalRecord).startMinute,
        )
}
