/*
 * Wraps another transaction runner and calls a callback after each write that the delegate reports
 * as committed.
 */
package app.velvitix.core.data.transaction

class SyncChangeSignallingTransactionRunner(
    private val delegate: VelvitixTransactionRunner,
    private val onCommit: () -> Unit,
) : VelvitixTransactionRunner {
    override suspend fun <Value, Rejection> write(
        block: suspend VelvitixWriteScope.() -> VelvitixTransactionDecision<Value, Rejection>,
    ): VelvitixTransactionResult<Value, Rejection> {
        val result = delegate.write(block)

        // Only a committed result triggers onCommit; any other result, or an exception from the
        // delegate, skips it.
        if (result is VelvitixTransactionResult.Committed<*>) {
            onCommit()
        }

        return result
    }
}
