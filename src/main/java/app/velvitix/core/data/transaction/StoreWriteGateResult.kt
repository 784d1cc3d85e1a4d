/*
 * Result of a gated write: either the completed value, or a rejection with no data.
 */
package app.velvitix.core.data.transaction

sealed interface StoreWriteGateResult<out Value> {
    data class Completed<Value>(
        val value: Value,
    ) : StoreWriteGateResult<Value>

    data object Rejected : StoreWriteGateResult<Nothing>
}
