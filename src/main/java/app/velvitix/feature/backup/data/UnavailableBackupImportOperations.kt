/*
 * Import operations that never succeed. prepare always reports OperationUnavailable, and restore
 * returns Failure for any prepared value without inspecting it.
 */
package app.velvitix.feature.backup.data

internal object UnavailableBackupImportOperations : BackupImportOperations {
    override suspend fun prepare(documentReference: String): BackupImportPreparationResult {
        return BackupImportPreparationResult.Failure(
            BackupImportPreparationFailure.OperationUnavailable,
        )
    }

    override suspend fun restore(prepared: PreparedBackupImport): BackupImportRestoreResult {
        return BackupImportRestoreResult.Failure
    }
}
