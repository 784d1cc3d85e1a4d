/*
 * Export preparation outcome: the prepared export, or a failure with no reason.
 */
package app.velvitix.feature.backup.data

sealed interface BackupPreparationResult {
    data class Success(val prepared: PreparedBackupExport) : BackupPreparationResult
    data object Failure : BackupPreparationResult
}
