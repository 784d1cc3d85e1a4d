/*
 * The outcome of acknowledging an upload: accepted, or the session was unknown.
 */
package app.velvitix.core.sync.transport

sealed interface SyncUploadAckResult {
    data object Acknowledged : SyncUploadAckResult

    data object SessionNotFound : SyncUploadAckResult
}
