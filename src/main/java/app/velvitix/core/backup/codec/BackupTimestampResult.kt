package app.velvitix.core.backup.codec

/** Bounded result shared by timestamp parsing and formatting. */
sealed interface BackupTimestampResult<out T> {
    data class Success<T>(val value: T) : BackupTimestampResult<T>
    /**
     * Nothing with out T lets one Failure stand for any result type.
     */
    data class Failure(val error: BackupTimestampError) : BackupTimestampResult<Nothing>
}
