/*
 * Commit carries a value and Rollback a caller-typed reason; Nothing lets each case fit any type
 * pairing.
 */
package app.velvitix.core.data.transaction

sealed interface VelvitixTransactionDecision<out Value, out Rejection> {
    data class Commit<out Value>(
        val value: Value,
    ) : VelvitixTransactionDecision<Value, Nothing>

    data class Rollback<out Rejection>(
        val reason: Rejection,
    ) : VelvitixTransactionDecision<Nothing, Rejection>
}
