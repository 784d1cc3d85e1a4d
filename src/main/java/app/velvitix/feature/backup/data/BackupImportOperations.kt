/*
 * Import runs in two steps: prepare a document reference, then restore the resulting
 * PreparedBackupImport.
 */
package app.velvitix.feature.backup.data

interface BackupImportOperations {
    suspend fun prepare(documentReference: String): BackupImportPreparationResult
    suspend fun restore(prepared: PreparedBackupImport): BackupImportRestoreResult
}
