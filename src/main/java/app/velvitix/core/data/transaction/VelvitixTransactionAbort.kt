package app.velvitix.core.data.transaction

// Control-flow exception: no message, cause, suppression or stack trace.
internal class VelvitixTransactionAbort(
    val failure: VelvitixTransactionFailure,
) : RuntimeException(null, null, false, false)
