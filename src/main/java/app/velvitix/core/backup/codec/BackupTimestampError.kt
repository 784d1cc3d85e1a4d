package app.velvitix.core.backup.codec

/** Stable timestamp validation errors. */
sealed interface BackupTimestampError {
    /** Invalid RFC 3339 shape or calendar value. */
    data object InvalidFormat : BackupTimestampError

    /** Parsed value cannot be represented with millisecond precision. */
    data object SubMillisecondPrecision : BackupTimestampError
}
