/*
 * Outcomes of a sync acknowledgement: acknowledged, or no receipt found.
 */
package app.velvitix.core.sync.transport

public sealed interface SyncAckResult {
    public data object Acknowledged : SyncAckResult

    public data object ReceiptNotFound : SyncAckResult
}
