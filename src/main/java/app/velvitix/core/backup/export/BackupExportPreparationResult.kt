/*
 * Outcome of preparing a backup export: the prepared file on success, otherwise a typed error.
 */
package app.velvitix.core.backup.export

internal sealed interface BackupExportPreparationResult {
    data class Success(val prepared: PreparedBackupFile) : BackupExportPreparationResult

    data class Failure(val error: BackupExportPreparationError) : BackupExportPreparationResult
}
