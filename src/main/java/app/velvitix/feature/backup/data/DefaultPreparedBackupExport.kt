/*
 * Wraps a core prepared backup file and exposes its filename through the feature export interface.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.export.PreparedBackupFile

internal data class DefaultPreparedBackupExport(
    val value: PreparedBackupFile,
) : PreparedBackupExport {
    override val filename: String = value.filename
}
