/*
 * Bundles a prepared backup's name, file on disk, and export time.
 */
package app.velvitix.core.backup.export

import java.io.File
import java.time.Instant

internal data class PreparedBackupFile(
    val filename: String,
    val file: File,
    val exportedAt: Instant,
)
