/*
 * Exception that carries a BackupCodecError, created without message, cause, suppression or stack
 * trace capture.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.codec.BackupCodecError

internal class BackupEncodingAbort(
    val error: BackupCodecError,
) : RuntimeException(null, null, false, false)
