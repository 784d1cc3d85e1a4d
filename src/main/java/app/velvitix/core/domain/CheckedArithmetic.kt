/*
 * Turns the overflow exceptions of java.lang.Math's exact Long and Int arithmetic into null
 * results, so callers test for null instead of catching.
 */
package app.velvitix.core.domain

internal object CheckedArithmetic {
    fun addOrNull(left: Long, right: Long): Long? = exactLongOrNull { Math.addExact(left, right) }

    fun subtractOrNull(left: Long, right: Long): Long? =
        exactLongOrNull { Math.subtractExact(left, right) }

    fun multiplyOrNull(left: Long, right: Long): Long? =
        exactLongOrNull { Math.multiplyExact(left, right) }

    fun negateOrNull(value: Long): Long? = exactLongOrNull { Math.negateExact(value) }

    fun sumOrNull(values: Iterable<Long>): Long? {
        var total = 0L
        for (value in values) {
            // Null on the first overflow, even if later values would bring the total back into
            // range; an empty input sums to 0.
            total = addOrNull(total, value) ?: return null
        }
        return total
    }

    fun sumIntsOrNull(values: Iterable<Int>): Int? {
        var total = 0
        for (value in values) {
            // Both operands are Int, so the Int overload of addExact runs and a total past
            // Int.MAX_VALUE gives null.
            total = exactIntOrNull { Math.addExact(total, value) } ?: return null
        }
        return total
    }

    private inline fun exactLongOrNull(operation: () -> Long): Long? = try {
        operation()
    } catch (_: ArithmeticException) {
        null
    }

    private inline fun exactIntOrNull(operation: () -> Int): Int? = try {
        operation()
    } catch (_: ArithmeticException) {
        null
    }
}
