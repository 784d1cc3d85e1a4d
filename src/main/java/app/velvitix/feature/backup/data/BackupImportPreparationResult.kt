/*
 * Outcome of preparing an import: the prepared import, or exactly one failure reason.
 */
package app.velvitix.feature.backup.data

sealed interface BackupImportPreparationResult {
    data class Success(val prepared: PreparedBackupImport) : BackupImportPreparationResult
    data class Failure(val reason: BackupImportPreparationFailure) : BackupImportPreparationResult
}
