/*
 * Exception that carries a BackupExportMappingError; map catches it and returns that error as a
 * Failure.
 */
package app.velvitix.core.backup.mapping

internal class BackupExportAbort(
    val error: BackupExportMappingError,
) : RuntimeException()
