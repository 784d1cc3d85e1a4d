/*
 * Declares a suspending write that runs a VelvitixWriteScope block returning a decision.
 */
package app.velvitix.core.data.transaction

interface VelvitixTransactionRunner {
    suspend fun <Value, Rejection> write(
        block: suspend VelvitixWriteScope.() -> VelvitixTransactionDecision<Value, Rejection>,
    ): VelvitixTransactionResult<Value, Rejection>
}
