/*
 * Kinds of codec failure; an unsupported version carries the number actually read.
 */
package app.velvitix.core.backup.codec

sealed interface BackupCodecError {
    data object MalformedDocument : BackupCodecError
    data class UnsupportedSchemaVersion(val actualVersion: Int) : BackupCodecError
    data object EncodingFailed : BackupCodecError
}
