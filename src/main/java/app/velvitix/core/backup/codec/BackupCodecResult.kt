/*
 * Outcome of a codec call: either a value or a BackupCodecError.
 */
package app.velvitix.core.backup.codec

sealed interface BackupCodecResult<out T> {
    data class Success<T>(val value: T) : BackupCodecResult<T>
    data class Failure(val error: BackupCodecError) : BackupCodecResult<Nothing>
}
