/*
 * Failures that backup export preparation can report: reading the snapshot and writing the file
 * carry no detail, while the other three wrap the error from entity mapping, backup mapping or
 * encoding.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.codec.BackupCodecError
import app.velvitix.core.backup.mapping.BackupExportMappingError
import app.velvitix.core.data.mapper.EntityMappingError

sealed interface BackupExportPreparationError {
    data object SnapshotReadFailed : BackupExportPreparationError

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : BackupExportPreparationError

    data class MappingFailed(
        val error: BackupExportMappingError,
    ) : BackupExportPreparationError

    data class EncodingFailed(
        val error: BackupCodecError,
    ) : BackupExportPreparationError

    data object FileWriteFailed : BackupExportPreparationError
}
