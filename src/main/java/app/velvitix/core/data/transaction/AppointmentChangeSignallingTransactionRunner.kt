/*
 * Wraps another transaction runner and publishes an appointment change notice whenever a write
 * returns Committed, passing the result back unchanged.
 */
package app.velvitix.core.data.transaction

internal class AppointmentChangeSignallingTransactionRunner(
    private val delegate: VelvitixTransactionRunner,
    private val signal: AppointmentChangeSignal,
) : VelvitixTransactionRunner {
    override suspend fun <Value, Rejection> write(
        block: suspend VelvitixWriteScope.() -> VelvitixTransactionDecision<Value, Rejection>,
    ): VelvitixTransactionResult<Value, Rejection> =
        delegate.write(block).also { result ->
            if (result is VelvitixTransactionResult.Committed) {
                // Fires only after delegate.write returns, so other results publish nothing.
                signal.publish()
            }
        }
}
