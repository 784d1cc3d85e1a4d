/*
 * Gives the internal preflight outcome: either a prepared restore draft or one typed preflight
 * error.
 */
package app.velvitix.core.backup.importing

/** Outcome of a backup import preflight. */
internal sealed interface BackupImportPreflightResult {
    data class Success(
        val draft: PreparedBackupRestoreDraft,
    ) : BackupImportPreflightResult

    data class Failure(
        val error: BackupImportPreflightError,
    ) : BackupImportPreflightResult
}
