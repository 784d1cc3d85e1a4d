/*
 * A write block calls these to leave the transaction by throwing, and the runner's catch clauses
 * turn each throw into Failed or Rejected.
 */
@file:JvmName("RoomVelvitixTransactionRunnerKt")

package app.velvitix.core.data.transaction

fun abortVelvitixTransaction(
    failure: VelvitixTransactionFailure,
): Nothing {
    throw VelvitixTransactionAbort(failure)
}

internal fun rejectVelvitixTransaction(
    reason: Any?,
): Nothing {
    throw VelvitixTransactionRejection(reason)
}
