/*
 * Outcome of saving a backup to a document. A failure records whether partial content may be left
 * behind.
 */
package app.velvitix.feature.backup.data

sealed interface BackupDocumentSaveResult {
    data object Success : BackupDocumentSaveResult
    data class Failure(
        val partialDocumentMayRemain: Boolean,
    ) : BackupDocumentSaveResult
}
