/*
 * Reasons a backup document write can fail, carried inside BackupDocumentWriteResult.Failure.
 */
package app.velvitix.feature.backup.platform

enum class BackupDocumentWriteFailure {
    INVALID_TARGET,
    SOURCE_UNAVAILABLE,
    TARGET_UNAVAILABLE,
    WRITE_FAILED,
}
