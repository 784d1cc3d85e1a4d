/*
 * Signals a failed server graph backup preparation, always with one fixed message.
 */
package app.velvitix.core.sync.binding

class SyncServerGraphBackupException : Exception(
    "Server graph backup preparation failed"
)
