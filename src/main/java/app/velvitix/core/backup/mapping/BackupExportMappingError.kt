/*
 * Says why an export failed: a timestamp rejected with a BackupTimestampError reason, or an
 * invalid calendar day, each naming its collection and field.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.codec.BackupTimestampError

public sealed interface BackupExportMappingError {
    public data class InvalidTimestamp(
        val collection: BackupExportCollection,
        val field: BackupExportTimestampField,
        val reason: BackupTimestampError,
    ) : BackupExportMappingError

    public data class InvalidCalendarDay(
        val collection: BackupExportCollection,
        val field: BackupExportTimestampField,
    ) : BackupExportMappingError
}
