/*
 * Export operations that do no work. Both prepare and prepareShare return Failure, saving returns
 * a failure, and the discard and release calls do nothing, whatever arguments they receive.
 */
package app.velvitix.feature.backup.data

import java.time.Instant

internal object UnavailableBackupExportOperations : BackupExportOperations {
    override suspend fun prepare(exportedAt: Instant): BackupPreparationResult {
        return BackupPreparationResult.Failure
    }

    /**
     * partialDocumentMayRemain is false because nothing is ever written to targetUri.
     */
    override suspend fun saveToDocument(
        prepared: PreparedBackupExport,
        targetUri: String,
    ): BackupDocumentSaveResult = BackupDocumentSaveResult.Failure(partialDocumentMayRemain = false)

    override suspend fun prepareShare(prepared: PreparedBackupExport): BackupSharePreparationResult {
        return BackupSharePreparationResult.Failure
    }

    override suspend fun discard(prepared: PreparedBackupExport) = Unit

    override suspend fun discardCreatedDocument(targetUri: String) = Unit

    override fun releaseAfterShare(prepared: PreparedBackupExport) = Unit
}
