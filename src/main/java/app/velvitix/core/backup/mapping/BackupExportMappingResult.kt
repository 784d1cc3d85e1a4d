/*
 * Success holds the mapped value; Failure holds the error and, typed with Nothing, fits any T.
 */
package app.velvitix.core.backup.mapping

public sealed interface BackupExportMappingResult<out T> {
    public data class Success<out T>(
        val value: T,
    ) : BackupExportMappingResult<T>

    public data class Failure(
        val error: BackupExportMappingError,
    ) : BackupExportMappingResult<Nothing>
}
