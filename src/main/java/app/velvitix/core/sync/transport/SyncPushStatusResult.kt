/*
 * The outcome of a push status lookup: either the server's receipt or no record.
 */
package app.velvitix.core.sync.transport

import app.velvitix.core.sync.wire.SyncPushReceipt

sealed interface SyncPushStatusResult {
    data class Found(val receipt: SyncPushReceipt) : SyncPushStatusResult

    data object NotFound : SyncPushStatusResult
}
