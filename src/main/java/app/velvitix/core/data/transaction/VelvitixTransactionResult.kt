package app.velvitix.core.data.transaction

/**
 * Failed reports a VelvitixTransactionFailure rather than a caller decision. Its Nothing types let
 * it fit any Value and Rejection.
 */
sealed interface VelvitixTransactionResult<out Value, out Rejection> {
    data class Committed<out Value>(
        val value: Value,
    ) : VelvitixTransactionResult<Value, Nothing>

    data class Rejected<out Rejection>(
        val reason: Rejection,
    ) : VelvitixTransactionResult<Nothing, Rejection>

    data class Failed(
        val failure: VelvitixTransactionFailure,
    ) : VelvitixTransactionResult<Nothing, Nothing>
}
