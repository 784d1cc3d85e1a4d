/*
 * The outcome of obtaining a shareable backup URI: either the shared file or the reason it failed.
 */
package app.velvitix.feature.backup.platform

sealed interface BackupShareUriResult {
    data class Success(
        val sharedFile: BackupSharedFile,
    ) : BackupShareUriResult

    data class Failure(
        val reason: BackupShareUriFailure,
    ) : BackupShareUriResult
}
