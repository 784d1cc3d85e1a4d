/*
 * Success carries the mapped value; Failure carries one error and, typed Nothing, fits every T.
 */
package app.velvitix.core.backup.mapping

sealed interface BackupImportMappingResult<out T> {
    data class Success<T>(
        val value: T,
    ) : BackupImportMappingResult<T>

    data class Failure(
        val error: BackupImportMappingError,
    ) : BackupImportMappingResult<Nothing>
}
