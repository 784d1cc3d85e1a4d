/*
 * Export steps that work on a PreparedBackupExport produced by prepare, which the other calls take
 * for sharing, saving to a document URI or discarding. releaseAfterShare is the only call that
 * does not suspend.
 */
package app.velvitix.feature.backup.data

import java.time.Instant

interface BackupExportOperations {
    suspend fun prepare(exportedAt: Instant): BackupPreparationResult
    suspend fun prepareShare(prepared: PreparedBackupExport): BackupSharePreparationResult
    suspend fun saveToDocument(
        prepared: PreparedBackupExport,
        targetUri: String,
    ): BackupDocumentSaveResult
    suspend fun discard(prepared: PreparedBackupExport)
    suspend fun discardCreatedDocument(targetUri: String)
    fun releaseAfterShare(prepared: PreparedBackupExport)
}
