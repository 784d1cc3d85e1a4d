/*
 * Supplies the data for a backup export as a domain snapshot or a mapping failure.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.mapping.BackupExportSnapshot
import app.velvitix.core.data.mapper.EntityMappingResult

internal interface BackupExportSnapshotSource {
    suspend fun read(): EntityMappingResult<BackupExportSnapshot>
}
