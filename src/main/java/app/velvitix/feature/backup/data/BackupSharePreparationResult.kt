/*
 * Share outcome: a content URI string with its filename, or a failure with no detail.
 */
package app.velvitix.feature.backup.data

sealed interface BackupSharePreparationResult {
    data class Success(val contentUri: String, val filename: String) : BackupSharePreparationResult
    data object Failure : BackupSharePreparationResult
}
