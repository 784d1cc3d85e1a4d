/*
 * Where a pull page starts: a cursor, or a continuation token.
 */
package app.velvitix.core.sync.transport

sealed interface SyncReadPullPosition {
    data class Cursor(val cursor: String) : SyncReadPullPosition

    data class Continuation(val continuation: String) : SyncReadPullPosition
}
