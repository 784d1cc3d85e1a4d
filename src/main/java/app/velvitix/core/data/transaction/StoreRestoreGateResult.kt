/*
 * Result of a gated restore: either the committed value with its root reset token, or a rejection
 * with no data.
 */
package app.velvitix.core.data.transaction

sealed interface StoreRestoreGateResult<out Value> {
    data class Committed<Value>(
        val value: Value,
        val rootResetToken: VelvitixRootResetToken,
    ) : StoreRestoreGateResult<Value>

    data object Rejected : StoreRestoreGateResult<Nothing>
}
