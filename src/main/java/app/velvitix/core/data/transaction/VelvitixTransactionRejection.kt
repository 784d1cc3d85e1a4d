package app.velvitix.core.data.transaction

// Control-flow exception: no message, cause, suppression or stack trace.
internal class VelvitixTransactionRejection(
    val reason: Any?,
) : RuntimeException(null, null, false, false)
